/*
 * Runs one provider search on its own thread, calling search with the stored query and the owner's
 * shared result vector; any exception is dropped.
 */
package app.payment;

final class SearchTask implements Runnable {
    private final ProviderSearch owner;
    private final java.lang.String query;

    SearchTask(final ProviderSearch owner, final java.lang.String query) {
        this.owner = owner;
        this.query = query;
    }

    public final void run() {
        try {
            owner.searching = false;
            owner.search(query, owner.results);
        } catch (Exception e) {
        }
    }
}
