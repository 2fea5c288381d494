package utils.message;

/**
 * Marker interface with no methods, implemented by BasicMTTransactionServer and extended by
 * STTransactionServer.
 */
public interface MTTransactionServer {
}
