/*
 * Stand-in for the JWrapper launcher's socket IPC between an app and the app it forks (jwrapper.jwutils.JWSockIPC),
 * over loopback TCP. The parent calls setupForIPC on the launch properties before forking (a listening port goes
 * into them), then connectParent; the child calls connectChild. setupMultipleChannels carries numbered channels
 * over the one socket, each frame being [short channel][int length][bytes].
 */
package jwrapper.jwutils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import jwrapper.updater.JWLaunchProperties;

public class JWSockIPC {

    public static final String PORT_PROPERTY = "jwsockipc_port";
    static final int CONNECT_TIMEOUT = 60000;

    private static final Map<String, ServerSocket> listening = new HashMap<String, ServerSocket>();

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final Map<Short, PipedOutputStream> sinks = new HashMap<Short, PipedOutputStream>();
    private final Map<Short, PipedInputStream> sources = new HashMap<Short, PipedInputStream>();
    private volatile JWSockIPCListener listener;
    private volatile long lastPing = System.currentTimeMillis();
    private volatile boolean closed;

    private JWSockIPC(Socket socket) throws IOException {
        this.socket = socket;
        socket.setTcpNoDelay(true);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    /** Opens the parent's listening port and puts it into the child's launch properties. */
    public static void setupForIPC(Properties props, boolean singleChild) throws IOException {
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ss.setSoTimeout(CONNECT_TIMEOUT);
        String port = "" + ss.getLocalPort();
        synchronized (listening) {
            listening.put(port, ss);
        }
        props.setProperty(PORT_PROPERTY, port);
    }

    public static JWSockIPC connectParent(Properties props) throws IOException {
        ServerSocket ss;
        synchronized (listening) {
            ss = listening.remove(props.getProperty(PORT_PROPERTY));
        }
        if (ss == null) throw new IOException("setupForIPC was not called for these properties");
        try {
            return new JWSockIPC(ss.accept());
        } finally {
            ss.close();
        }
    }

    public static JWSockIPC connectChild() throws IOException {
        String port = JWLaunchProperties.getProperty(PORT_PROPERTY);
        if (port.length() == 0) throw new IOException("No IPC port in the launch properties");
        return new JWSockIPC(new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port)));
    }

    /** Starts reading frames and handing each to its channel's input stream. */
    public void setupMultipleChannels() {
        Thread t = new Thread("JWSockIPC reader") {
            public void run() {
                try {
                    while (true) {
                        short ch = in.readShort();
                        byte[] b = new byte[in.readInt()];
                        in.readFully(b);
                        lastPing = System.currentTimeMillis();
                        PipedOutputStream sink = sink(ch);
                        if (b.length > 0) {
                            sink.write(b);
                            sink.flush();
                        }
                    }
                } catch (IOException x) {
                    closeAndReport();
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private PipedOutputStream sink(short ch) throws IOException {
        synchronized (sinks) {
            PipedOutputStream s = sinks.get(ch);
            if (s == null) {
                PipedInputStream src = new PipedInputStream(65536);
                s = new PipedOutputStream(src);
                sinks.put(ch, s);
                sources.put(ch, src);
            }
            return s;
        }
    }

    public InputStream getInChannel(short ch) {
        try {
            sink(ch);
        } catch (IOException x) {
            throw new IllegalStateException(x);
        }
        synchronized (sinks) {
            return sources.get(ch);
        }
    }

    public OutputStream getOutChannel(final short ch) {
        return new OutputStream() {
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                sendFrame(ch, b, off, len);
            }
        };
    }

    private void sendFrame(short ch, byte[] b, int off, int len) throws IOException {
        synchronized (out) {
            out.writeShort(ch);
            out.writeInt(len);
            out.write(b, off, len);
            out.flush();
        }
    }

    /** Sends an empty frame on the channel every interval/4 ms; silence for a whole interval closes the link. */
    public void setupPingsAndReportClosure(JWSockIPCListener l, final short ch, final int intervalMs) {
        listener = l;
        Thread t = new Thread("JWSockIPC pings") {
            public void run() {
                try {
                    while (!closed) {
                        sendFrame(ch, new byte[0], 0, 0);
                        Thread.sleep(Math.max(1, intervalMs / 4));
                        if (System.currentTimeMillis() - lastPing > intervalMs) break;
                    }
                } catch (Exception x) {
                }
                closeAndReport();
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private void closeAndReport() {
        boolean report;
        synchronized (this) {
            report = !closed;
            closed = true;
        }
        try {
            socket.close();
        } catch (IOException x) {
        }
        synchronized (sinks) {
            for (PipedOutputStream s : sinks.values()) {
                try {
                    s.close();
                } catch (IOException x) {
                }
            }
        }
        if (report && listener != null) listener.ipcClosed();
    }

    public void close() {
        closeAndReport();
    }
}
