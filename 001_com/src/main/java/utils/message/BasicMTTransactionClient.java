/*
 * Lets many threads share one request/reply stream by tagging each request with a conversation
 * number. doTransaction wraps the request in an MT_WRAP message holding that number, registers a
 * waiting MTTransactionResponse in onetime and writes it. The Reader thread started by the
 * constructor reads replies and hands each to the waiter with the same number. onetime, dead and
 * the writer are guarded by LOCK. When the stream fails, the reader marks the client dead and
 * wakes every waiter with null.
 */
package utils.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class BasicMTTransactionClient implements MTTransactionClient {

    public static final int MT_WRAP = -1524849380;
    public static final boolean DEBUG = false;

    private final Object LOCK = new Object();

    MessageReader min;
    MessageWriter mout;
    /**
     * Waiters are keyed by conversation number; an entry leaves when its reply arrives, when the
     * sweep expires it, or when the reader dies.
     */
    HashMap<Integer, MTTransactionResponse> onetime = new HashMap<Integer, MTTransactionResponse>();
    Object uid_LOCK = new Object();
    int uid = 0;
    boolean dead = false;
    Reader reader;
    /**
     * Zero means replies never expire.
     */
    long responseTimeout = 0;
    long lastClear = 0;

    public void setResponseTimeout(long timeoutMS) {
        System.out.println("[MTTransactions] response timeout set to " + timeoutMS);
        this.responseTimeout = timeoutMS;
    }

    /**
     * The counter wraps past Integer.MAX_VALUE, so numbers repeat only after 2^32 calls.
     */
    private Integer getNextUniqueConversation() {
        synchronized (uid_LOCK) {
            int tmp = uid++;
            return new Integer(tmp);
        }
    }

    public BasicMTTransactionClient(InputStream bin, OutputStream bout, ThreadGroup tg, String tgName) {
        min = new MessageReader(bin, tg, tgName);
        mout = new MessageWriter(bout);
        reader = new Reader();
        reader.start();
    }

    public BasicMTTransactionClient(InputStream bin, OutputStream bout) {
        min = new MessageReader(bin);
        mout = new MessageWriter(bout);
        reader = new Reader();
        reader.start();
    }

    /**
     * Runs only from doTransaction while LOCK is held, and at most once a minute. An expired
     * waiter is removed and released with null, so it is freed only when a later doTransaction
     * triggers a sweep.
     */
    private void clearTimedOut() {
        if (System.currentTimeMillis() - lastClear > 1000 * 60) {
            lastClear = System.currentTimeMillis();
            int cleared = 0;
            // Keys are copied to an array so entries can be removed while looping.
            Object[] keys = onetime.keySet().toArray();
            for (Object key : keys) {
                MTTransactionResponse resp = onetime.get(key);
                // a timeout of 0 means the response never expires
                if (resp.timeout != 0 && System.currentTimeMillis() > resp.timeout) {
                    onetime.remove(key);
                    resp.response(null);
                    cleared++;
                }
            }
            if (cleared > 0) {
                System.out.println("[MTTransactions] Cleared " + cleared);
            }
        }

    }

    public Message doTransaction(Message m) throws IOException {
        Integer conv = getNextUniqueConversation();

        MTTransactionResponse me = new MTTransactionResponse();
        // For example, a 5000 ms timeout set at time 10000 gives a deadline of 15000.
        if (responseTimeout != 0) {
            me.timeout = System.currentTimeMillis() + responseTimeout;
        }
        Message wrap = new Message(MT_WRAP);
        wrap.append(conv);
        wrap.append(m);
        // dead is checked and the entry registered under the same lock as the reader's shutdown. A
        // request is therefore either refused here or later released by that shutdown, and is
        // never left waiting.
        synchronized (LOCK) {
            if (dead) {
                throw new IOException("[BasicMTTransactionClient] connection closed");
            }
            onetime.put(conv, me);
            mout.write(wrap);
            clearTimedOut();
        }

        // Waits outside LOCK so the reader can deliver replies meanwhile.
        Message reply = me.waitForResponse();
        // A null reply is classified by its cause: a closed connection, an interrupt, or expiry.
        // Otherwise the null is returned as is.
        if (reply == null && dead) {
            throw new IOException("[BasicMTTransactionClient] connection closed");
        }
        if (reply == null && Thread.currentThread().isInterrupted()) {
            throw new java.io.InterruptedIOException("[BasicMTTransactionClient] interrupted while waiting for a reply");
        }
        if (reply == null && me.timeout != 0 && System.currentTimeMillis() > me.timeout) {
            throw new java.net.SocketTimeoutException("[BasicMTTransactionClient] no reply within " + responseTimeout + " ms");
        }
        return reply;
    }

    private class Reader extends Thread {

        public Reader() {
            super("BasicMTTransactionClient-Reader");
        }

        @Override
        public void run() {
            try {
                while (!dead) {

                    Message m = min.read();
                    // The first int of a wrapped reply is the conversation number, followed by the
                    // reply message.
                    if (m.getType() == MT_WRAP) {
                        Integer conv = m.getNextInt();
                        Message resp = m.getNextMessage();
                        synchronized (LOCK) {
                            MTTransactionResponse response = onetime.remove(conv);
                            if (response != null) {
                                response.response(resp);
                            } else {
                                System.out.println("[BasicMTTransactionClient] MTTransactionResponse was not found for conv:" + conv);
                            }
                            continue;
                        }
                    }
                    // Any other message type is logged and skipped.
                    System.out.println("[BasicMTTransactionClient] Unexpected message type in BMTTransactionClient " + m.getType());
                }

            } catch (IOException x) {
                // Logs the innermost cause of the failure before shutting down.
                Throwable root = x;
                while (root.getCause() != null) {
                    root = root.getCause();
                }
                root.printStackTrace();
                synchronized (LOCK) {
                    dead = true;
                    for (MTTransactionResponse pending : onetime.values()) {
                        pending.response(null);
                    }
                    onetime.clear();
                }
            }
        }
    }
}
