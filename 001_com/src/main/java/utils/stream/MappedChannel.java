package utils.stream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A byte channel between two processes through a pair of files: each side appends what it sends
 * to its own file (the server's is serverFile) and reads what the other side appends to the other.
 * A read waits for new bytes; after the timeout with none it fails, which ends the channel.
 */
public class MappedChannel {

    final RandomAccessFile in;
    final int timeoutMs;
    volatile boolean closed = false;

    MappedChannel(File theirs, int timeoutMs) throws IOException {
        this.in = new RandomAccessFile(theirs, "r");
        this.timeoutMs = timeoutMs;
    }

    /** The server side receives what the client appends to clientFile. */
    public static MappedChannel openAsServer(File serverFile, File clientFile, int timeoutMs) throws IOException {
        return new MappedChannel(clientFile, timeoutMs);
    }

    public InputStream getInputStream() {
        return new InputStream() {
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : (b[0] & 0xff);
            }

            public int read(byte[] b, int off, int len) throws IOException {
                long waitUntil = System.currentTimeMillis() + timeoutMs;
                while (true) {
                    if (closed) {
                        return -1;
                    }
                    int n = in.read(b, off, len);
                    if (n > 0) {
                        return n;
                    }
                    if (System.currentTimeMillis() > waitUntil) {
                        throw new IOException("Mapped channel timed out");
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException x) {
                        throw new java.io.InterruptedIOException();
                    }
                }
            }
        };
    }

    public void close() {
        closed = true;
        try {
            in.close();
        } catch (IOException x) {
        }
    }
}
