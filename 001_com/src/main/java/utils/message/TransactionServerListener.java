package utils.message;

/**
 * Callback told when a server stops, given the server and its request handler.
 */
public interface TransactionServerListener {

    void serverEnding(MTTransactionServer s, TransactionListener l);
}
