package utils.message;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * Reads Messages one at a time from a stream. Given a thread group, it reads ahead on its own
 * thread in that group (named by tgName), and read() hands over the messages in order, then the
 * exception that ended the stream.
 */
public class MessageReader {

    final InputStream in;
    final LinkedList<Message> queue = new LinkedList<Message>();
    IOException failure;
    final boolean readAhead;

    public MessageReader(InputStream in) {
        this.in = in;
        this.readAhead = false;
    }

    public MessageReader(InputStream in, ThreadGroup tg, String tgName) {
        this.in = in;
        this.readAhead = true;
        Thread t = new Thread(tg, tgName + "-MessageReader") {
            public void run() {
                try {
                    while (true) {
                        Message m = MessageUtils.readMessage(MessageReader.this.in);
                        synchronized (queue) {
                            queue.add(m);
                            queue.notifyAll();
                        }
                    }
                } catch (Throwable x) {
                    synchronized (queue) {
                        failure = x instanceof IOException ? (IOException) x : new IOException(x);
                        queue.notifyAll();
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public Message read() throws IOException {
        if (!readAhead) {
            return MessageUtils.readMessage(in);
        }
        synchronized (queue) {
            while (queue.isEmpty()) {
                if (failure != null) {
                    throw failure;
                }
                try {
                    queue.wait();
                } catch (InterruptedException x) {
                    throw new java.io.InterruptedIOException();
                }
            }
            return queue.removeFirst();
        }
    }
}
