package common;

import java.io.IOException;
import java.io.InputStream;

/** Counts the bytes read and skipped, so a reader knows its offset in a resource. */
public final class CountingInputStream extends InputStream {
    private final InputStream in;
    private int position;

    public CountingInputStream(InputStream in) {
        this.in = in;
    }

    public int getPosition() {
        return position;
    }

    public int read() throws IOException {
        int b = in.read();
        if (b >= 0) {
            position++;
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) {
            position += n;
        }
        return n;
    }

    public long skip(long n) throws IOException {
        long skipped = in.skip(n);
        position += (int) skipped;
        return skipped;
    }

    public void close() throws IOException {
        in.close();
    }
}
