package com.syrorio.utils.multiplex;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.Random;

import org.junit.Test;

public class MultiplexerStreamsTest {

    /** Three channels written at once by three threads share one pipe; each reader gets its own bytes, in order. */
    @Test
    public void channelsShareOnePipe() throws Exception {
        Pipe pipe = Pipe.open();
        final MultiplexingOutput mout = new MultiplexerOutputStream(Channels.newOutputStream(pipe.sink()));
        MultiplexingInput min = new MultiplexerInputStream(Channels.newInputStream(pipe.source()), "test-reader");
        final byte[][] sent = new byte[3][];
        Thread[] writers = new Thread[3];
        for (int c = 0; c < 3; c++) {
            final short channel = (short) (c + 1);
            sent[c] = new byte[3000 * (c + 1) + 7];
            new Random(c).nextBytes(sent[c]);
            final byte[] dat = sent[c];
            writers[c] = new Thread() {
                public void run() {
                    try {
                        OutputStream out = mout.getOutputStream(channel);
                        for (int off = 0; off < dat.length; off += 500) {
                            out.write(dat, off, Math.min(500, dat.length - off));
                        }
                        out.flush();
                    } catch (Exception x) {
                        throw new RuntimeException(x);
                    }
                }
            };
            writers[c].start();
        }
        for (int c = 2; c >= 0; c--) {
            InputStream in = min.getInputStream((short) (c + 1), "ch" + c);
            byte[] got = new byte[sent[c].length];
            new DataInputStream(in).readFully(got);
            assertArrayEquals(sent[c], got);
        }
        for (Thread t : writers) {
            t.join();
        }
    }

    /** Closing the underlying pipe ends every channel's input. */
    @Test
    public void endOfPipeEndsChannels() throws Exception {
        Pipe pipe = Pipe.open();
        MultiplexerOutputStream mout = new MultiplexerOutputStream(Channels.newOutputStream(pipe.sink()));
        MultiplexerInputStream min = new MultiplexerInputStream(Channels.newInputStream(pipe.source()), "test-reader");
        OutputStream out = mout.getOutputStream((short) 9);
        out.write(new byte[] { 1, 2 });
        out.flush();
        pipe.sink().close();
        InputStream in = min.getInputStream((short) 9, "ch9");
        assertEquals(1, in.read());
        assertEquals(2, in.read());
        assertEquals(-1, in.read());
    }

    /** Closing one channel's stream sends its bytes and leaves the other channels and the pipe open. */
    @Test(timeout = 20000)
    public void closingOneChannelKeepsTheOthers() throws Exception {
        Pipe pipe = Pipe.open();
        MultiplexerOutputStream mout = new MultiplexerOutputStream(Channels.newOutputStream(pipe.sink()));
        MultiplexerInputStream min = new MultiplexerInputStream(Channels.newInputStream(pipe.source()), "test-reader");
        OutputStream one = mout.getOutputStream((short) 1);
        one.write(new byte[] { 1, 2 });
        one.close();
        OutputStream two = mout.getOutputStream((short) 2);
        two.write(3);
        two.flush();
        InputStream in1 = min.getInputStream((short) 1, "ch1");
        assertEquals(1, in1.read());
        assertEquals(2, in1.read());
        assertEquals(3, min.getInputStream((short) 2, "ch2").read());
    }

    /** A channel nobody reads fills its buffer; other threads can still get channels, and its bytes all arrive once read. */
    @Test(timeout = 20000)
    public void fullChannelDoesNotBlockOtherCallers() throws Exception {
        Pipe pipe = Pipe.open();
        final MultiplexerOutputStream mout = new MultiplexerOutputStream(Channels.newOutputStream(pipe.sink()));
        MultiplexerInputStream min = new MultiplexerInputStream(Channels.newInputStream(pipe.source()), "test-reader");
        MultiplexerByteInputStream in1 = (MultiplexerByteInputStream) min.getInputStream((short) 1, "ch1");
        final byte[] sent = new byte[300000];
        new Random(1).nextBytes(sent);
        Thread writer = new Thread() {
            public void run() {
                try {
                    OutputStream out = mout.getOutputStream((short) 1);
                    for (int off = 0; off < sent.length; off += 4000) {
                        out.write(sent, off, Math.min(4000, sent.length - off));
                    }
                    out.flush();
                } catch (Exception x) {
                    throw new RuntimeException(x);
                }
            }
        };
        writer.setDaemon(true);
        writer.start();
        while (in1.length() < 190000) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        assertNotNull(min.getInputStream((short) 2, "ch2"));
        byte[] got = new byte[sent.length];
        new DataInputStream(in1).readFully(got);
        assertArrayEquals(sent, got);
        writer.join();
    }
}
