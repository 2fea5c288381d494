/*
 * Runs one request at a time over a stream. doTransaction writes the request and reads the next
 * message as its reply while holding LOCK. Concurrent callers are thus serialized, and each gets
 * the reply that follows its own request.
 */
package utils.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BasicSTTransactionClient implements STTransactionClient {

    MessageReader min;
    MessageWriter mout;
    Object LOCK = new Object();

    public BasicSTTransactionClient(InputStream bin, OutputStream bout, ThreadGroup tg, String tgName) {
        min = new MessageReader(bin, tg, tgName);
        mout = new MessageWriter(bout);
    }

    public BasicSTTransactionClient(InputStream bin, OutputStream bout) {
        min = new MessageReader(bin);
        mout = new MessageWriter(bout);
    }

    public Message doTransaction(Message m) throws IOException {
        synchronized (LOCK) {
            mout.write(m);
            m = min.read();
            return m;
        }
    }
}
