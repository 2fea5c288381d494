package utils.message;

/**
 * Marker interface adding nothing to MTTransactionServer.
 */
public interface STTransactionServer extends MTTransactionServer {
}
