package app.payment;

/** Shows the progress of the start-up load. */
public interface LoadCallback {
    void setMessage(String message);

    void setTotal(int total);

    void setProgress(int progress);
}
