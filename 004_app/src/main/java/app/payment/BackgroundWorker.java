package app.payment;

/** The phone-number look-up of RequestTask, under the names the input fields use. */
public final class BackgroundWorker extends RequestTask {
    public BackgroundWorker(Runnable task) {
        super(task);
    }

    public void reset() {
        setQuery(null);
    }

    public void request(String phone) {
        setQuery(phone);
    }

    public int getRequestId() {
        return getResult();
    }
}
