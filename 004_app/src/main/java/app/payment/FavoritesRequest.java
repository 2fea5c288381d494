package app.payment;

/**
 * Fetches the favourites (the address book) from the server into PaymentBatch's shared list,
 * which saves them to the record store, and marks them loaded.
 */
final class FavoritesRequest implements Runnable, ResponseListener {
    private final byte mode;

    FavoritesRequest(byte mode) {
        this.mode = mode;
    }

    public void run() {
        PaymentBatch.getInstance().getAddressBook(this);
    }

    public boolean onSuccess(Cancelable request, String message, RequestBuilder builder, int status) {
        PaymentBatch.setFavoritesLoaded(true);
        return true;
    }

    public boolean onServerError(Cancelable request, String message, int status) {
        return false;
    }

    public boolean onFailure(Cancelable request, String message, RequestBuilder builder) {
        return false;
    }

    public boolean onTimeout(Cancelable request, String message, RequestBuilder builder) {
        return false;
    }
}
