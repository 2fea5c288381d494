/*
 * Serves requests from a BasicMTTransactionClient-style stream. The thread started by the
 * constructor reads each message and passes it to a thread pool. There a MessageHandler unwraps
 * the conversation number, asks the TransactionListener for a reply and writes it back wrapped
 * with the same number. Replies may go out in any order, and the number lets the client match
 * them. When reading fails, the loop ends and the registered TransactionServerListener is told.
 */
package utils.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.progtools.OnDemandThreadPool;

public class BasicMTTransactionServer extends Thread implements MTTransactionServer {

    public static final boolean DEBUG = false;

    MessageReader min;
    MessageWriter mout;
    TransactionListener tl;
    TransactionServerListener sl;
    /**
     * Serializes writes from the pool's concurrent handler threads so wrapped replies do not
     * interleave on the stream.
     */
    Object mout_LOCK = new Object();
    OnDemandThreadPool tp;
    boolean discardWhenFull = false;
    private final Object lock = new Object();
    private boolean ended;

    public BasicMTTransactionServer(InputStream bin, OutputStream bout, TransactionListener tl, int maxThreads, int maxQued, boolean discardWhenFull) {
        min = new MessageReader(bin);
        mout = new MessageWriter(bout);
        this.tl = tl;
        this.discardWhenFull = discardWhenFull;

        tp = new OnDemandThreadPool("BasicMTTransactionServer", maxThreads, maxQued, 5);
        start();
    }

    public void run() {
        try {
            while (true) {
                Message m = min.read();
                // While runAsync refuses the handler, the message is either dropped or retried
                // every 150 ms; retrying stalls reading of later messages.
                while (!tp.runAsync(new MessageHandler(m))) {
                    if (discardWhenFull) {
                        //then the message is simply dropped.
                        break;
                    } else {
                        //otherwise, wait around until there is space for it.
                        try {
                            Thread.sleep(150);
                        } catch (Throwable t) {
                        }
                    }
                }

            }
        } catch (IOException x) {
        } finally {
            TransactionServerListener l;
            // ended and sl are set and read under lock, paired with addServerListener, so a
            // listener is told of the end exactly once whichever side runs first.
            synchronized (lock) {
                ended = true;
                l = sl;
            }
            if (l != null) {
                l.serverEnding(this, tl);
            }
        }
    }

    class MessageHandler implements Runnable {

        Message m;

        public MessageHandler(Message m) {
            this.m = m;
        }

        public void run() {
            if (m.getType() == BasicMTTransactionClient.MT_WRAP) {
                Integer conv = m.getNextInt();
                Message incoming = m.getNextMessage();
                // Drops references to the wrapper and request early so the handler no longer holds
                // them while the listener and write run.
                m = null;
                Message resp = tl.doTransaction(incoming);
                try {
                    Message wrap = new Message(BasicMTTransactionClient.MT_WRAP);
                    wrap.append(conv);
                    wrap.append(resp);
                    incoming = null;
                    synchronized (mout_LOCK) {
                        mout.write(wrap);
                    }
                } catch (IOException x) {
                    // On a write failure the reply is lost and the client's waiter gets no answer
                    // from this server.
                    x.printStackTrace();
                }
                return;
            }
            System.out.println("[BasicMTTransactionServer] Unexpected message type " + m.getType());
        }
    }

    /**
     * A listener added after the server has ended is told at once.
     */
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
