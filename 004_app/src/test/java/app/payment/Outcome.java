package app.payment;

/** Records which ResponseListener callback a request ended in. */
public final class Outcome implements ResponseListener {
    public String kind;
    public String message;
    public int status;

    private synchronized boolean set(String kind, String message, int status) {
        this.kind = kind;
        this.message = message;
        this.status = status;
        notifyAll();
        return true;
    }

    public synchronized String await() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (kind == null && System.currentTimeMillis() < end) {
            wait(200);
        }
        return kind;
    }

    public boolean onSuccess(Cancelable request, String message, RequestBuilder builder, int status) {
        return set("success", message, status);
    }

    public boolean onServerError(Cancelable request, String message, int status) {
        return set("error", message, status);
    }

    public boolean onFailure(Cancelable request, String message, RequestBuilder builder) {
        return set("failure", message, 0);
    }

    public boolean onTimeout(Cancelable request, String message, RequestBuilder builder) {
        return set("timeout", message, 0);
    }
}
