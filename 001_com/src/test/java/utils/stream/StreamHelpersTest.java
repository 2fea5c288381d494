package utils.stream;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;

import com.syrorio.utils.VariableLengthStreamUtils;
import com.syrorio.utils.zip.DEFLATEer;

public class StreamHelpersTest {

    /** PortRedirector pipes a socket with a 50 ms read timeout: a pause is not the end of the stream. */
    @Test(timeout = 10000)
    public void pipeOutlastsReadTimeouts() throws Exception {
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket client = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
        Socket server = ss.accept();
        server.setSoTimeout(50);
        OutputStream out = client.getOutputStream();
        out.write("first ".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(300);
                    client.getOutputStream().write("second".getBytes(StandardCharsets.US_ASCII));
                    client.close();
                } catch (Exception x) {
                }
            }
        }.start();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        StreamPiper.pipe(server.getInputStream(), got, 50000, null, true, false, true);
        assertEquals("first second", got.toString("US-ASCII"));
        server.close();
        ss.close();
    }

    @Test
    public void encodingsFollowTheirStandards() throws Exception {
        // LEB128: 300 is AC 02
        InputStream in = new ByteArrayInputStream(new byte[] { 5, (byte) 0xAC, 0x02 });
        assertEquals(5, VariableLengthStreamUtils.readInt(in));
        assertEquals(300, VariableLengthStreamUtils.readInt(in));
        // deflate as the JDK's DeflaterOutputStream writes it, and gzip both ways
        byte[] text = "screen screen screen data".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream dout = new DeflaterOutputStream(z);
        dout.write(text);
        dout.close();
        assertArrayEquals(text, DEFLATEer.s_decompress(z.toByteArray()));
        assertArrayEquals(text, GZIPer.decompress(com.syrorio.utils.zip.GZIPer.s_compress(text), 1.0));
    }

    @Test
    public void parameteriserFillsPlaceholders() {
        byte[] block = "..@@PARAM@@..@@PARAM@@".getBytes(StandardCharsets.US_ASCII);
        new StreamParameteriser("@@PARAM@@".getBytes(StandardCharsets.US_ASCII), "x=1".getBytes(StandardCharsets.US_ASCII))
                .nextBlockToBeTransferred(block, 0, 13);
        assertEquals("..x=1\0\0\0\0\0\0..@@PARAM@@", new String(block, StandardCharsets.US_ASCII));
    }
}
