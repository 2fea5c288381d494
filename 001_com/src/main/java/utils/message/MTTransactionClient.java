/*
 * Transaction client contract that re-declares STTransactionClient's doTransaction;
 * BasicMTTransactionClient implements it.
 */
package utils.message;

import java.io.IOException;

public interface MTTransactionClient extends STTransactionClient {

    Message doTransaction(Message m) throws IOException;
}
