package app.payment;

/**
 * Receives the outcome of a request sent by RequestBuilder. The return value tells whether the
 * listener handled the outcome itself.
 */
public interface ResponseListener {
    /** The server answered with result code 0. */
    boolean onSuccess(Cancelable request, String message, RequestBuilder builder, int status);

    /** The server answered with a non-zero result code or HTTP status. */
    boolean onServerError(Cancelable request, String message, int status);

    /** No reply could be read. */
    boolean onFailure(Cancelable request, String message, RequestBuilder builder);

    /** The server did not answer in time. */
    boolean onTimeout(Cancelable request, String message, RequestBuilder builder);
}
