package app.payment;

/** A part of the start-up load. */
public interface Requestable {
    void load(LoadCallback callback);
}
