/*
 * Stand-in for the JWrapper test control (jwrapper.jwutils.test.JWTestControl), over loopback TCP. A test driver
 * listens (listenForShared); each app under test shares itself (shareJWT) by connecting and sending its testable
 * name; the driver then calls commands on one, some or all apps of a name, or pops one to call it directly.
 * A call is [UTF command][int length, -1 for none][Message bytes] and is answered with a boolean (true = done).
 * An app that only knows the driver's UDP port asks "JWTC?" there and gets the TCP port back.
 */
package jwrapper.jwutils.test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import utils.message.Message;
import utils.message.MessageUtils;

public class JWTestControl {

    private static final List<Remote> connected = new ArrayList<Remote>();
    private static final List<Remote> available = new ArrayList<Remote>();
    private static volatile boolean deferred;

    /** One shared app, as seen by the driver. */
    static class Remote implements JWTestable {
        final String name;
        final DataInputStream in;
        final DataOutputStream out;

        Remote(String name, Socket s) throws IOException {
            this.name = name;
            in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
        }

        public String getTestableAppName() {
            return name;
        }

        public synchronized void call(String command, Message m) throws IOException {
            out.writeUTF(command);
            if (m == null) {
                out.writeInt(-1);
            } else {
                byte[] b = MessageUtils.messageToBytes(m);
                out.writeInt(b.length);
                out.write(b);
            }
            out.flush();
            if (!in.readBoolean()) throw new IOException("Command " + command + " failed in " + name);
        }

        public void testControlConnectionFailed() {
            synchronized (connected) {
                connected.remove(this);
                available.remove(this);
            }
        }
    }

    public static void listenForShared(int port, int mcport) throws IOException {
        final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        final DatagramSocket ds = new DatagramSocket(mcport, InetAddress.getLoopbackAddress());
        daemon("JWTestControl listener", () -> {
            while (true) {
                try {
                    Socket s = ss.accept();
                    Remote r = new Remote(new DataInputStream(s.getInputStream()).readUTF(), s);
                    synchronized (connected) {
                        connected.add(r);
                        available.add(r);
                        connected.notifyAll();
                    }
                } catch (IOException x) {
                    return;
                }
            }
        });
        daemon("JWTestControl finder", () -> {
            byte[] buf = new byte[64];
            while (true) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    ds.receive(p);
                    byte[] reply = ("JWTC " + ss.getLocalPort()).getBytes(StandardCharsets.UTF_8);
                    ds.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                } catch (IOException x) {
                    return;
                }
            }
        });
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** Finds the driver through its UDP port on this machine and shares with it; answers the driver's host. */
    public static String shareJWT(JWTestable t, int mcport) throws IOException {
        try (DatagramSocket ds = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            ds.setSoTimeout(5000);
            byte[] ask = "JWTC?".getBytes(StandardCharsets.UTF_8);
            ds.send(new DatagramPacket(ask, ask.length, InetAddress.getLoopbackAddress(), mcport));
            DatagramPacket p = new DatagramPacket(new byte[64], 64);
            ds.receive(p);
            String reply = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
            String host = p.getAddress().getHostAddress();
            shareJWT(t, host, Integer.parseInt(reply.substring(5).trim()));
            return host;
        }
    }

    public static void shareJWT(final JWTestable t, String host, int port) throws IOException {
        final Socket s = new Socket(host, port);
        final DataInputStream in = new DataInputStream(s.getInputStream());
        final DataOutputStream out = new DataOutputStream(s.getOutputStream());
        out.writeUTF(t.getTestableAppName());
        out.flush();
        deferred = true;
        daemon("JWTestControl shared " + t.getTestableAppName(), () -> {
            try {
                while (true) {
                    String command = in.readUTF();
                    int len = in.readInt();
                    Message m = null;
                    if (len >= 0) {
                        byte[] b = new byte[len];
                        in.readFully(b);
                        m = MessageUtils.bytesToMessage(b);
                    }
                    boolean ok = true;
                    try {
                        t.call(command, m);
                    } catch (Exception x) {
                        x.printStackTrace();
                        ok = false;
                    }
                    out.writeBoolean(ok);
                    out.flush();
                }
            } catch (IOException x) {
                t.testControlConnectionFailed();
            }
        });
    }

    public static boolean amDeferred() {
        return deferred;
    }

    private static List<Remote> of(String app, List<Remote> list) {
        List<Remote> l = new ArrayList<Remote>();
        synchronized (connected) {
            for (Remote r : list) if (r.name.equals(app)) l.add(r);
        }
        return l;
    }

    public static int getConnected(String app) {
        return of(app, connected).size();
    }

    public static int getAvailable(String app) {
        return of(app, available).size();
    }

    /** Takes an app of that name out of the available ones, waiting for one to share itself; null on timeout. */
    public static JWTestable popShared(String app, long timeoutMs) throws IOException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (connected) {
            while (true) {
                for (Remote r : available) {
                    if (r.name.equals(app)) {
                        available.remove(r);
                        return r;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                try {
                    connected.wait(left);
                } catch (InterruptedException x) {
                    throw new InterruptedIOException("interrupted while waiting for " + app);
                }
            }
        }
    }

    private static void call(List<Remote> targets, String command, Message m) throws IOException {
        for (Remote r : targets) {
            try {
                r.call(command, m);
            } catch (IOException x) {
                r.testControlConnectionFailed();
                throw x;
            }
        }
    }

    public static void callOne(String app, String command) throws IOException {
        callN(1, app, command);
    }

    /** Calls a random number (0 to n) of the apps of that name, chosen at random. */
    public static void callN(int n, String app, String command) throws IOException {
        List<Remote> l = of(app, connected);
        Collections.shuffle(l);
        int count = n == 1 ? 1 : (int) (Math.random() * (n + 1));
        call(l.subList(0, Math.min(count, l.size())), command, null);
    }

    public static void callAll(String app, String command) throws IOException {
        callAll(app, command, null);
    }

    public static void callAll(String app, String command, Message m) throws IOException {
        call(of(app, connected), command, m);
    }
}
