package utils.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Copies a stream to another until the end of the input. A read timeout (a socket's SO_TIMEOUT)
 * does not end the copy: it is a pause, when what has been written is flushed.
 */
public class StreamPiper {

    public static void pipe(InputStream in, OutputStream out, boolean flushEachWrite, boolean closeIn, boolean closeOut) throws IOException {
        pipe(in, out, 8192, null, flushEachWrite, closeIn, closeOut);
    }

    /**
     * @param buffer the buffer to copy through, or null for a new one of bufferSize bytes
     */
    public static void pipe(InputStream in, OutputStream out, int bufferSize, byte[] buffer, boolean flushEachWrite, boolean closeIn, boolean closeOut) throws IOException {
        if (buffer == null) {
            buffer = new byte[bufferSize];
        }
        try {
            while (true) {
                int n;
                try {
                    n = in.read(buffer);
                } catch (InterruptedIOException timeout) {
                    out.flush();
                    continue;
                }
                if (n == -1) {
                    break;
                }
                out.write(buffer, 0, n);
                if (flushEachWrite) {
                    out.flush();
                }
            }
            out.flush();
        } finally {
            if (closeIn) {
                in.close();
            }
            if (closeOut) {
                out.close();
            }
        }
    }
}
