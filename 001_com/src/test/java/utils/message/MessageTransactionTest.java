package utils.message;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;

import org.junit.Test;

public class MessageTransactionTest {

    /** A request holding every element type, with a nested message; the server echoes it inside its reply. */
    static Message request(int n) {
        Message inner = new Message(7);
        inner.append("inner " + n);
        inner.append(new int[] { 1, 2, n });
        Message m = new Message(100 + n);
        m.append(n);
        m.append(Long.MAX_VALUE - n);
        m.append(true);
        m.append((byte) -3);
        m.append(2.5 * n);
        m.append("h\u00e9llo " + n);
        m.append(new String[] { "a", null, "c" });
        m.append(new byte[] { 9, 8, 7, 6 }, 1, 2);
        m.append(new int[] { 0, 5, 6, 0 }, 1, 2);
        m.appendRef_WARNING_NO_GETS(new byte[] { 1, 2, 3 }, 0, 3);
        m.append(inner);
        m.append((String) null);
        return m;
    }

    static void checkReply(Message reply, int n) {
        assertEquals(200 + n, reply.getType());
        Message m = reply.getNextMessage();
        assertEquals(100 + n, m.getType());
        assertEquals(Message.TYPE_INT, m.getNextType());
        assertEquals(n, m.getNextInt());
        assertEquals(Message.TYPE_LONG, m.getNextType());
        assertEquals(Long.MAX_VALUE - n, m.getNextLong());
        assertTrue(m.getNextBoolean());
        assertEquals(-3, m.getNextByte());
        assertEquals(2.5 * n, m.getNextDouble(), 0);
        assertEquals("h\u00e9llo " + n, m.getNextString());
        assertArrayEquals(new String[] { "a", null, "c" }, m.getNextStringArray());
        assertArrayEquals(new byte[] { 8, 7 }, m.getNextByteArray());
        assertArrayEquals(new int[] { 5, 6 }, m.getNextIntArray());
        assertArrayEquals(new byte[] { 1, 2, 3 }, m.getNextByteArray());
        assertEquals(Message.TYPE_MESSAGE, m.getNextType());
        Message inner = m.getNextMessage();
        assertEquals("inner " + n, inner.getAsString(0));
        assertArrayEquals(new int[] { 1, 2, n }, (int[]) inner.get(1));
        assertNull(m.getNextString());
        assertFalse(m.hasNext());
    }

    static final TransactionListener ECHO = new TransactionListener() {
        public Message doTransaction(Message m) {
            Message reply = new Message(m.getType() + 100);
            reply.append(m);
            return reply;
        }
    };

    /** Pipes from java.nio: unlike java.io's, they outlive the threads that write to them (pool threads come and go). */
    @Test
    public void singleThreadedTransactions() throws IOException {
        Pipe toServer = Pipe.open(), toClient = Pipe.open();
        InputStream serverIn = Channels.newInputStream(toServer.source()), clientIn = Channels.newInputStream(toClient.source());
        OutputStream clientOut = Channels.newOutputStream(toServer.sink()), serverOut = Channels.newOutputStream(toClient.sink());
        new BasicSTTransactionServer(serverIn, serverOut, ECHO);
        STTransactionClient client = new BasicSTTransactionClient(clientIn, clientOut, new ThreadGroup("st"), "st");
        for (int n = 0; n < 3; n++) {
            checkReply(client.doTransaction(request(n)), n);
        }
    }

    @Test
    public void multiThreadedTransactions() throws Exception {
        Pipe toServer = Pipe.open(), toClient = Pipe.open();
        InputStream serverIn = Channels.newInputStream(toServer.source()), clientIn = Channels.newInputStream(toClient.source());
        OutputStream clientOut = Channels.newOutputStream(toServer.sink()), serverOut = Channels.newOutputStream(toClient.sink());
        new BasicMTTransactionServer(serverIn, serverOut, ECHO, 4, 10, false);
        final MTTransactionClient client = new BasicMTTransactionClient(clientIn, clientOut);
        final Throwable[] failed = new Throwable[1];
        Thread[] callers = new Thread[4];
        for (int t = 0; t < callers.length; t++) {
            final int n = t;
            callers[t] = new Thread() {
                public void run() {
                    try {
                        checkReply(client.doTransaction(request(n)), n);
                    } catch (Throwable x) {
                        failed[0] = x;
                    }
                }
            };
            callers[t].start();
        }
        for (Thread t : callers) {
            t.join(10000);
            assertFalse(t.isAlive());
        }
        if (failed[0] != null) {
            throw new AssertionError(failed[0]);
        }
    }

    /** A daemon thread that makes call 1 through client and keeps what it throws in failed[0]. */
    static Thread callInBackground(final MTTransactionClient client, final Throwable[] failed) {
        Thread caller = new Thread() {
            public void run() {
                try {
                    client.doTransaction(request(1));
                } catch (Throwable x) {
                    failed[0] = x;
                }
            }
        };
        caller.setDaemon(true);
        return caller;
    }

    /** The reply stream ends while a call waits: that call and later ones fail instead of waiting for ever. */
    @Test
    public void multiThreadedClientFailsCallsOnceTheStreamEnds() throws Exception {
        Pipe toServer = Pipe.open(), toClient = Pipe.open();
        final MTTransactionClient client = new BasicMTTransactionClient(Channels.newInputStream(toClient.source()), Channels.newOutputStream(toServer.sink()));
        final Throwable[] failed = new Throwable[1];
        Thread caller = callInBackground(client, failed);
        caller.start();
        MessageUtils.readMessage(Channels.newInputStream(toServer.source())); // the call is waiting for its reply
        toClient.sink().close();
        caller.join(10000);
        assertFalse(caller.isAlive());
        assertTrue(String.valueOf(failed[0]), failed[0] instanceof IOException);
        try {
            client.doTransaction(request(2));
            fail();
        } catch (IOException expected) {
        }
    }

    /** A request the server never answers: once its response timeout has passed, the next sweep fails the call instead of leaving it waiting. */
    @Test
    public void multiThreadedClientFailsACallWhoseReplyTimedOut() throws Exception {
        Pipe toServer = Pipe.open(), toClient = Pipe.open();
        final BasicMTTransactionClient client = new BasicMTTransactionClient(Channels.newInputStream(toClient.source()), Channels.newOutputStream(toServer.sink()));
        client.setResponseTimeout(1);
        final Throwable[] failed = new Throwable[1];
        Thread caller = callInBackground(client, failed);
        caller.start();
        InputStream serverIn = Channels.newInputStream(toServer.source());
        MessageUtils.readMessage(serverIn); // the call is waiting for its reply
        Thread.sleep(50);
        client.lastClear = 0; // the next call sweeps, as it would once a minute has passed
        Thread later = new Thread() {
            public void run() {
                try {
                    client.doTransaction(request(2));
                } catch (IOException ignored) {
                }
            }
        };
        later.setDaemon(true);
        later.start();
        caller.join(10000);
        assertFalse(caller.isAlive());
        assertTrue(String.valueOf(failed[0]), failed[0] instanceof java.net.SocketTimeoutException);
    }

    @Test
    public void stackAndIndexOperations() {
        Message m = new Message(1);
        m.append("x");
        m.append(5L);
        assertEquals(5L, m.peek());
        assertEquals(5L, m.pop());
        assertEquals(1, m.length());
        Message copy = m.cloneShallow();
        copy.append(3);
        assertEquals(1, m.length());
        m.set(0, 9);
        assertEquals(9, m.getNextInt());
        m.resetIndex();
        assertEquals(9, m.getAsInt(0));
    }

    @Test
    public void readsOneMessageAtATimeAndRejectsGarbage() throws IOException {
        byte[] a = MessageUtils.messageToBytes(request(1));
        byte[] both = new byte[a.length + 1];
        System.arraycopy(a, 0, both, 0, a.length);
        both[a.length] = 42;
        java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(both);
        MessageUtils.readMessage(in);
        assertEquals(42, in.read());
        byte[] bad = a.clone();
        bad[12] = 99; // first element's type code
        try {
            MessageUtils.bytesToMessage(bad);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        Message arr = new Message(1);
        arr.append(new String[] { "a" });
        bad = MessageUtils.messageToBytes(arr);
        bad[13] = bad[14] = bad[15] = bad[16] = -1; // the string array's length, -1
        try {
            MessageUtils.readMessage(new java.io.ByteArrayInputStream(bad));
            fail();
        } catch (IOException expected) {
        }
    }
}
