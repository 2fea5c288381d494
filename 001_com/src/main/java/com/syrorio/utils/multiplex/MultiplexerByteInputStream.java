/*
 * A blocking InputStream fed by a producer thread through addData and drained by readers, with
 * every state change guarded by datas_LOCK. Chunks wait in a queue until a read finds the current
 * chunk used up; fetchData then takes the next one or waits for it. addData waits while the
 * buffered total would pass maximum_buf. setClosed wakes waiting readers so they return end of
 * stream or the stored IOException once the data is drained.
 */
package com.syrorio.utils.multiplex;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

public class MultiplexerByteInputStream extends InputStream {

    /**
     * A negative maximum turns off the wait in addData, so the buffer grows without limit.
     */
    public static final int INFINITE_BUF=-1;
    public static final int DEFAULT_BUF=100000; // 100k
    
    Object datas_LOCK = new Object();
    
    LinkedList datas = new LinkedList();
    /**
     * Bytes in the queued chunks only; the unread rest of curData is counted apart, as length()
     * adds them.
     */
    int lenBytes = 0;
    byte[] curData = new byte[0];
    int curDataPtr = 0;
    boolean isClosed = false;
    IOException fatalerror = null;
    boolean waitingForData = false;
    boolean waitingForSpace = false;

    int maximum_buf = DEFAULT_BUF;
    
    String name = "Unknown Stream";
    
    public void setName(String name) {
        this.name = name;
    }

    boolean verboseMaxouts = false;
    
    public MultiplexerByteInputStream() {
    }
    
    public MultiplexerByteInputStream(int maximum_buffer,boolean verboseMaxouts) {
        this.maximum_buf = maximum_buffer;
        this.verboseMaxouts = verboseMaxouts;
    }

    public int length() {
        synchronized (datas_LOCK) {
            return lenBytes + (curData.length - curDataPtr);
        }
    }

    private void waitUntilData() {
        // Caller holds datas_LOCK. An interrupt is swallowed and the loop waits again until data
        // arrives or the stream is closed.
        while (lenBytes <= 0 && !isClosed) {
            try {
                waitingForData = true;
                datas_LOCK.wait();
                waitingForData = false;
            } catch (InterruptedException e) {
            }
        }
    }

    public void setClosed() {
        isClosed = true;
        synchronized (datas_LOCK) {
            if (waitingForData) {
                datas_LOCK.notifyAll();
            }
        }
    }

    public void setClosed(IOException t) {
        isClosed = true;
        fatalerror = t;
        synchronized (datas_LOCK) {
            if (waitingForData) {
                datas_LOCK.notifyAll();
            }
        }
    }

    private void throwError() throws IOException {
        if (fatalerror != null) {
            IOException e = new IOException(fatalerror.getMessage());
            e.initCause(fatalerror);
            throw e;
        }
    }

    public int read() throws java.io.IOException {
        byte[] dat = new byte[1];
        int count;
        while ((count = read(dat)) == 0);
        if (count < 0) {
            return -1;
        }
        return 0xff & dat[0];
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int length) throws IOException {
        synchronized (datas_LOCK) {
            // Drained and closed: rethrows a stored error wrapped in a new IOException, otherwise
            // reports end of stream.
            if (isClosed && lenBytes == 0 && curDataPtr >= curData.length) {
                throwError();
                return -1;
            }
            fetchData();
            if (isClosed && lenBytes == 0 && curDataPtr >= curData.length) {
                throwError();
                return -1;
            }
            // A read never crosses a chunk boundary: with 300 bytes left in the current chunk, a
            // request for 1000 returns 300 and the next read fetches another chunk.
            int tmplen = curData.length - curDataPtr;
            if (tmplen <= length) {
                System.arraycopy(curData, curDataPtr, b, off, tmplen);
                curDataPtr += tmplen;
                return tmplen;
            } else {
                System.arraycopy(curData, curDataPtr, b, off, length);
                curDataPtr += length;
                return length;
            }
        }
    }

    // must be called while holding datas_LOCK
    private void fetchData() {
        if (curDataPtr >= curData.length) {
            waitUntilData();
            // When the stream is closed with nothing queued, the old, fully read chunk stays, so
            // the caller's check after fetchData sees the end.
            if (!isClosed || lenBytes > 0) {
                curData = (byte[]) datas.removeFirst();
                lenBytes -= curData.length;
                curDataPtr = 0;
            }
            if (waitingForSpace) {
                datas_LOCK.notifyAll();
            }
        }
    }

    public void addData(byte[] dat) {
        if (dat.length > 0) {
            synchronized (datas_LOCK) {
                // Waits only while other chunks are queued. Example: with a maximum of 100000 and
                // one 90000 byte chunk queued, adding 20000 waits. Once a reader takes that chunk,
                // lenBytes is 0, so the loop ends and the chunk is appended though the total is
                // still 110000.
                while ((dat.length + lenBytes + (curData.length - curDataPtr)) > maximum_buf) {
                    if(lenBytes>0 && maximum_buf>=0) {
                        waitingForSpace = true;
                        try {
                            if(verboseMaxouts) {
                                System.out.println("*********** InBuffer waiting for space ("+name+") " + "************");
                            }
                            datas_LOCK.wait();
                            if(verboseMaxouts) {
                                System.out.println("*********** InBuffer started again ("+name+") " + "************");
                            }
                        } catch (InterruptedException e) {
                        }
                        waitingForSpace = false;
                    }
                    else {
                        break;
                    }
                }
                datas.addLast(dat);
                lenBytes += dat.length;
                if (waitingForData) {
                    datas_LOCK.notify();
                }
            }
        }
    }
}
