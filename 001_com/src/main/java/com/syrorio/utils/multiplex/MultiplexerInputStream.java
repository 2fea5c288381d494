/*
 * Splits one input stream into numbered channels. A daemon ReaderThread reads frames of a short
 * channel number followed by a block from StreamUtils, and appends each non-empty block to that
 * channel's MultiplexerByteInputStream, creating the stream on first use. Consumers get the same
 * streams from getInputStream, and per-channel mutexes from getLock; lock guards both maps. When
 * the reader ends, closeAll closes every channel so its readers see end of stream or the error.
 */
package com.syrorio.utils.multiplex;

import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.mutex.UnqueuedMutex;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class MultiplexerInputStream implements MultiplexingInput {
    InputStream instream;
    Object lock = new Object();
    Object notifier = new Object();
    /**
     * Channel streams keyed by the channel number boxed as an Integer.
     */
    HashMap instreams = new HashMap();
    HashMap locks = new HashMap();
    boolean closed = false;
    IOException ioexception;

    /**
     * Buffer limit given to each channel stream as it is created.
     */
    int MAXBUF = 200000;

    private void checkIoException(String err) throws IOException {
        if (ioexception != null) {
            IOException tmp = new IOException(err);
            tmp.initCause(ioexception);
            throw tmp;
        }
    }
    public MultiplexerInputStream(InputStream in, String readername) {
        // The reader thread starts at once, so frames may arrive before any getInputStream call;
        // the reader then creates and buffers those channels itself.
        this.instream = new BufferedInputStream(in);
        ReaderThread rthread = new ReaderThread(readername);
        rthread.setDaemon(true);
        rthread.start();
    }

    boolean printBufferFills = false;
    /**
     * Only channel streams created after this call pick up the setting, since it is passed at
     * construction.
     */
    public void showBufferMaxouts(boolean b) {
        printBufferFills = b;
    }

    public MultiplexerInputStream(InputStream in, String readername,ThreadGroup tg) {
        this.instream = new BufferedInputStream(in);
        ReaderThread rthread = new ReaderThread(tg, readername);
        rthread.setDaemon(true);
        rthread.start();
    }

    /**
     * Returns the same mutex for the same channel number on every call.
     */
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

    public void closeAll() {
        closed = true;
        synchronized (lock) {
            Collection tmp = instreams.values();
            Iterator it = tmp.iterator();
            while (it.hasNext()) {
                ((MultiplexerByteInputStream) it.next()).setClosed();
            }
        }
    }

    public void closeAll(IOException e) {
        closed = true;
        ioexception = e;
        synchronized (lock) {
            Collection tmp = instreams.values();
            Iterator it = tmp.iterator();
            while (it.hasNext()) {
                ((MultiplexerByteInputStream) it.next()).setClosed(e);
            }
        }
    }

    public InputStream getInputStream(short n,String name) {
        Integer N = new Integer(n);
        synchronized (lock) {
            MultiplexerByteInputStream in = (MultiplexerByteInputStream) instreams.get(N);
            if (in == null) {
                in = new MultiplexerByteInputStream(MAXBUF,printBufferFills);
                instreams.put(N, in);
            }
            // Renames the stream on each call, including when the reader created it first.
            in.setName(name+"-"+N);
            // A channel asked for after shutdown is closed at once with the stored error, if any,
            // so its reads do not block.
            if (closed) {
                if (ioexception != null) {
                    in.setClosed(ioexception);
                } else {
                    in.setClosed();
                }
            }
            return in;
        }
    }

    class ReaderThread extends Thread {
        ThreadGroup tg = null;

        public ReaderThread() {
        }

        public ReaderThread(String name) {
            super(name);
        }

        public ReaderThread(ThreadGroup tg, String name) {
            super(tg, name);
            this.tg = tg;
        }

        public void run() {
            int n = 0;
            byte[] dat = null;
            try {
                // closed is checked only between frames; a thread blocked in readShort keeps
                // waiting until data or end of input arrives.
                while (!closed) {
                    n = (int)StreamUtils.readShort(instream);
                    dat = StreamUtils.readNBytes(instream,500000000);
                    if (dat.length>0) {
                        Integer N = new Integer(n);
                        MultiplexerByteInputStream in;
                        synchronized (lock) {
                            in = (MultiplexerByteInputStream) instreams.get(N);
                            if (in == null) {
                                in = new MultiplexerByteInputStream(MAXBUF,printBufferFills);
                                in.setName(Thread.currentThread().getName()+"-"+N);
                                instreams.put(N, in);
                            }
                        }
                        // Called outside lock. addData can wait for buffer space, and while it
                        // does this thread reads no more frames, so no channel receives data until
                        // that full channel is read.
                        in.addData(dat);
                    }
                }
            } catch (EOFException e) {
                // End of input closes the channels without an error, so readers get -1 after the
                // buffered data; other failures close them with an IOException.
                MultiplexerInputStream.this.closeAll();
                if (tg != null) {
                    tg.uncaughtException(this, e);
                }
                return;
            } catch (IOException e) {
                MultiplexerInputStream.this.closeAll(e);
                if (tg != null) {
                    tg.uncaughtException(this, e);
                }
                return;
            } catch (Throwable t) {
                MultiplexerInputStream.this.closeAll(new IOException("unknown error "));
                if (tg != null) {
                    tg.uncaughtException(this, t);
                }
                return;
            }
        }
    };

}
