package app.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream that writes byte arrays one byte at a time through write(int).
 */
public class ForwardingOutputStream
extends OutputStream {
    
    /**
     * No-argument stream; every write path ends in write(int), so that method alone decides where
     * bytes go.
     */
    public ForwardingOutputStream() {
    }
    
    /**
     * Writes one byte.
     */
    public void write(int ch) 
    throws IOException {
        ((OutputStream) null).write(ch);
    }

    /**
     * Writes byte array as block of bytes.
     */
    public void write(byte[] b) 
    throws IOException {
        // A null array throws NullPointerException when its length is read, before any byte is
        // written.
        write(b, 0, b.length);
    }

    /**
     * Writes specified byte group from source array
     * sequentally by byte.
     *
     *@see write(int)
     */
    public void write(byte[] b, int offset, int length) 
    throws IOException {
        // Bytes go out one call at a time, so a bad offset or length throws only after the earlier
        // bytes were already written.
        for (int i=0; i<length; i++)
            write(b[offset + i]);
    }

    /**
     * Flushes the stream.
     */
    public void flush() 
    throws IOException {
        super.flush();
    }

    /**
     * Closes the stream.
     */
    public void close() 
    throws IOException {
        super.close();
    }
}
