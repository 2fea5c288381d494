package utils.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Answers the requests of a BasicSTTransactionClient one at a time on its own thread, started by
 * the constructor: each message read is passed to the listener and its reply written back.
 */
public class BasicSTTransactionServer extends Thread implements STTransactionServer {

    MessageReader min;
    MessageWriter mout;
    TransactionListener tl;
    TransactionServerListener sl;
    private final Object lock = new Object();
    private boolean ended;

    public BasicSTTransactionServer(InputStream bin, OutputStream bout, TransactionListener tl) {
        super("BasicSTTransactionServer");
        min = new MessageReader(bin);
        mout = new MessageWriter(bout);
        this.tl = tl;
        start();
    }

    public void run() {
        try {
            while (true) {
                Message m = min.read();
                mout.write(tl.doTransaction(m));
            }
        } catch (IOException x) {
        } finally {
            TransactionServerListener l;
            synchronized (lock) {
                ended = true;
                l = sl;
            }
            if (l != null) {
                l.serverEnding(this, tl);
            }
        }
    }

    public void addServerListener(TransactionServerListener l) {
        boolean done;
        synchronized (lock) {
            this.sl = l;
            done = ended;
        }
        if (done && l != null) {
            l.serverEnding(this, tl);
        }
    }
}
