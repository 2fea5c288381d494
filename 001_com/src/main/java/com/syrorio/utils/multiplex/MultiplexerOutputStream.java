/*
 * Merges many numbered channels onto one output stream. Each channel is a MultiplexingOutput that
 * collects bytes in its own buffer. Once more than MINCHUNK bytes are held, or on flush, it writes
 * them as one chunk headed by the channel number. Chunks are written while holding the shared
 * lock, so bytes of different channels never interleave within a chunk. After closeAll stores an
 * error, every write and flush throws an IOException caused by it.
 */
package com.syrorio.utils.multiplex;

import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.mutex.UnqueuedMutex;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import utils.stream.OpenByteArrayOutputStream;

public class MultiplexerOutputStream implements com.syrorio.utils.multiplex.MultiplexingOutput {
    OutputStream outstream;
    private Object lock = new Object(); // guards creation of the mutexes and the writing of chunks
    HashMap streams = new HashMap();
    HashMap locks = new HashMap();
    IOException ioexception;
    /**
     * A channel buffer holding more than this many bytes is flushed at the end of the write.
     */
    private static final int MINCHUNK = 1*1024;
    private static final int MAXCHUNK = 4*1024;
    private void checkIoException(String err) throws IOException {
        if (ioexception != null) {
            IOException tmp = new IOException(err);
            tmp.initCause(ioexception);
            throw tmp;
        }
    }
    public MultiplexerOutputStream(OutputStream out) {
        this.outstream = new BufferedOutputStream(out);
    }

    public MultiplexerOutputStream(OutputStream out, String name) {
        this.outstream = new BufferedOutputStream(out);
    }

    public MultiplexerOutputStream(OutputStream out, String name, ThreadGroup tg) {
        this.outstream = new BufferedOutputStream(out);
    }

    /**
     * Does not close the underlying stream; it only makes later writes and flushes fail.
     */
    public void closeAll(IOException err) {
        ioexception = err;
    }

    public UnqueuedMutex getLock(short n) {
        Integer N = new Integer(n);
        synchronized (lock) {
            UnqueuedMutex nlock = (UnqueuedMutex) locks.get(N);
            if (nlock == null) {
                nlock = new UnqueuedMutex();
                locks.put(N, nlock);
            }
            return nlock;
        }
    }

    public OutputStream getOutputStream(short n) {
        // Streams are guarded by the map's own monitor, apart from lock, which guards the mutexes
        // and chunk writes.
        synchronized (streams) {
            Integer N = new Integer(n);
            OutputStream out = (OutputStream) streams.get(N);
            if (out == null) {
                out = new MultiplexingOutput(n);
                streams.put(N, out);
            }
            return out;
        }
    }

    /**
     * Sends each channel's buffered bytes and flushes the underlying stream.
     */
    public void flushAll() throws IOException {
        synchronized (streams) {
            Collection tmp = streams.values();
            Iterator it = tmp.iterator();
            while (it.hasNext()) {
                ((MultiplexingOutput) it.next()).flush();
            }
        }
    }

    /**
     * multiplexed output for one channel; each chunk is written as
     * <connid>:uint16
     * <data>:byte[]
     */
    class MultiplexingOutput extends FilterOutputStream {
        short n;
        public MultiplexingOutput(short n) {
            super(outstream);
            this.n = n;
        }
        Object boutlock = new Object();
        OpenByteArrayOutputStream bout = new OpenByteArrayOutputStream();
        private void writeChunk() throws IOException {
            synchronized (lock) {
                synchronized (boutlock) {
                    // An empty buffer writes nothing, not even the channel header.
                    if (bout.size()>0) {
                        StreamUtils.writeShort(outstream, n);
                        StreamUtils.writeBytes(outstream, bout.getByteArray(), 0, bout.size());
                        bout.reset();
                    }
                }
            }
        }
        public void flush() throws IOException {
            checkIoException("Error flushing output stream");
            // writeChunk hands bytes to the BufferedOutputStream; the flush after it pushes them
            // on to the wrapped stream.
            writeChunk();
            outstream.flush();
        }
        /**
         * Only flushes; the shared underlying stream stays open for other channels.
         */
        public void close() throws IOException {
            flush();
        }
        public void write(byte[] b) throws IOException {
            checkIoException("Error writing to output stream");
            synchronized (boutlock) {
                bout.write(b);
            }
            // Worked example: two 600 byte writes leave 1200 buffered, above 1024, so the second
            // write sends one 1200 byte chunk; a single 10000 byte write is sent whole as one
            // chunk.
            if (bout.size()>MINCHUNK) {
                flush();
            }
        }
        public void write(byte[] b, int off, int len) throws IOException {
            checkIoException("Error writing to output stream");
            synchronized (boutlock) {
                bout.write(b, off, len);
            }
            if (bout.size()>MINCHUNK) {
                flush();
            }
        }
        public void write(int b) throws IOException {
            checkIoException("Error writing to output stream");
            synchronized (boutlock) {
                bout.write(b);
            }
            if (bout.size()>MINCHUNK) {
                flush();
            }
        }

    };


}
