package utils.message;

import java.io.IOException;

/**
 * Blocking request/reply contract: doTransaction sends a message and returns its reply.
 */
public interface STTransactionClient {

    Message doTransaction(Message m) throws IOException;
}
