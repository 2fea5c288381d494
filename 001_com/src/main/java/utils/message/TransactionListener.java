package utils.message;

/**
 * Server-side handler that turns one request message into its reply message.
 */
public interface TransactionListener {

    Message doTransaction(Message m);
}
