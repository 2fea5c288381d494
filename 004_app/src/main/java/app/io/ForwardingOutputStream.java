package app.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream that writes byte arrays one byte at a time through write(int) to the stream it wraps.
 */
public class ForwardingOutputStream
extends OutputStream {

    protected OutputStream out;
    
    /**
     * Stream over out; every write path ends in write(int), which hands the byte to out.
     */
    public ForwardingOutputStream(OutputStream out) {
        this.out = out;
    }
    
    /**
     * Writes one byte.
     */
    public void write(int ch) 
    throws IOException {
        out.write(ch);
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
        out.flush();
    }

    /**
     * Closes the stream.
     */
    public void close() 
    throws IOException {
        out.close();
    }
}
