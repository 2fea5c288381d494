/*
 * Sends and receives NodeLink packets as UDP datagrams. On the send side, sendPacketTo finds or
 * creates one DatagramSocket per target UID in socks (guarded by socks_LOCK), builds a frame, and
 * sends it, backing off when a send fails. On the receive side, Accepter binds server sockets, and
 * each socket is read by a PacketReader daemon. The reader parses frames, records each sender's
 * address, registers a reply endpoint the first time it hears from a sender, and passes the
 * payload to the local node or to a forwarding transport. When fail-on-no-data is enabled,
 * lastReceivedData is shared between readers and senders: senders stall and emit reestablish
 * packets until a reader sees traffic again. swapTargetsWith and copyTransportData share sockets
 * between targets and transports, and notouch and importedFromOtherUDP track those shared sockets.
 */
package com.syrorio.nodelink.udp;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.Robustness;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.utils.Cache;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.nodelink.utils.SafeClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * UDP transport.
 */
public class UdpTransport implements Transport {
    /**
     * Static logging switches are shared by every instance; they only gate console output and
     * never change what is sent or received.
     */
    public static boolean VERBOSE_PACKET_RATE = false;
    private static final boolean VERBOSE = false;
    public static boolean VERBOSE_LIVENESS = false;
    public static boolean VERBOSE_EVERY_PACKET_SENT = false;
    public static boolean VERBOSE_UDP_PACKET_TIMING = false;
    public static boolean VERBOSE_EVERY_PACKET_RECEIVED = false;
    // packet is a normal packet across the node mesh
    private static final int MAGIC_NODELINK = 0x4e444c4b;
    // packet asks to reestablish the link after no data was received
    private static final int MAGIC_REESTABLISH = 0x55cb55cb;
    /**
     * Minimum milliseconds between liveness prints; with 0, every packet prints once
     * VERBOSE_LIVENESS is on, because the next print time is always already reached.
     */
    public static long VERBOSE_LIVENESS_PRINT_FREQ = 0;
    /**
     * When true, a failed send drops the packet and mutes the endpoint for falloff ms; when false,
     * the sending thread sleeps falloff ms and retries the same packet.
     */
    public static boolean DISCARD_PACKET_ON_EXCEPTION = true;
    /**
     * Both values change only through setFailOnNoDataTimeout; until it is called, no reestablish
     * logic runs and lastReceivedData is not refreshed.
     */
    private static boolean FAIL_ON_NO_DATA = false;
    private static long FAIL_ON_NO_DATA_TIMEOUT = Long.MAX_VALUE;

    // prefix written before the forwarding ID when an endpoint has one
    public static final int UDP_FORWARD = 55430004;

    /**
     * When HACK_SEND_TO_IP is non-null, every outgoing datagram, normal or reestablish, goes to it
     * and HACK_SEND_TO_PORT instead of the endpoint's address and port.
     */
    public static InetAddress HACK_SEND_TO_IP = null;
    public static int HACK_SEND_TO_PORT = -1;

    /**
     * Local node: it receives parsed payloads and remote address registrations, and its UID is the
     * default sender UID in outgoing frames.
     */
    Node mynode;
    long udpConnectTimeout;
    /**
     * Time in ms of the last inbound traffic. It is volatile because reader threads write it and
     * sending threads compare against it.
     */
    private volatile long lastReceivedData = 0;

    /**
     * Guards socks. swapTargetsWith takes this transport's lock first and then the other
     * transport's lock.
     */
    Object socks_LOCK = new Object();

    // mapping of nodes to outbound datagram sockets
    HashMap socks = new HashMap();

    public String getHumanReadableTransportIdentifierFor(Node target) throws Exception  {
        InetAddress addr = (InetAddress) fromAddresses.getFromCache(target.toString());
        if (addr == null) {
            // not seen yet, assume localhost
            return "127.0.0.1";
        } else {
            return addr + "";
        }
    }

    /**
     * Keeps the current NodeLink.KEEPALIVE_WRITE_EVERY and only enables the timeout.
     */
    public static void setFailOnNoDataTimeout(long timeout_ms) // ms
    {
        setFailOnNoDataTimeout(timeout_ms, NodeLink.KEEPALIVE_WRITE_EVERY);
    }

    /**
     * Also overwrites the global NodeLink keepalive interval. This class has no method that sets
     * FAIL_ON_NO_DATA back to false, so enabling is permanent for the process.
     */
    public static void setFailOnNoDataTimeout(long timeout_ms,
                                              int nodeLinkKeepaliveEvery)  {
        NodeLink.KEEPALIVE_WRITE_EVERY = nodeLinkKeepaliveEvery;
        FAIL_ON_NO_DATA_TIMEOUT = timeout_ms;
        FAIL_ON_NO_DATA = true;
    }

    public UdpTransport(Node selfnode, long udpConnectTimeout)
    {
        mynode = selfnode;
        this.udpConnectTimeout = udpConnectTimeout;
    }

    /**
     * Earliest time the next send-side liveness line may print.
     */
    long nextWritePrint = 0;

    /**
     * falloff is the back-off in ms for send errors: it starts at falloffReset, doubles on each
     * failure, and is reset by a call whose send succeeds without an earlier failure in that same
     * call. For example, three failing calls in discard mode mute the endpoint for 100, 200 and
     * 400 ms.
     */
    int waitCount = 0;
    int falloffReset = 100;
    int falloff = falloffReset;

    /**
     * First IPv4 address found, cached for all instances under oneLanIP_LOCK.
     */
    static InetAddress oneLanIP;
    static Object oneLanIP_LOCK = new Object();

    /**
     * Walks interfaces and their addresses in enumeration order and keeps the first 4-byte (IPv4)
     * address, without filtering loopback. If none is found, nothing is cached, so later calls
     * scan again and throw again.
     */
    private static InetAddress getOneLanIP() throws IOException {
        synchronized (oneLanIP_LOCK) {
            if (oneLanIP == null) {
                Enumeration en = NetworkInterface.getNetworkInterfaces();
                while (en.hasMoreElements()) {
                    NetworkInterface ni = (NetworkInterface) en.nextElement();
                    Enumeration ips = ni.getInetAddresses();
                    while (ips.hasMoreElements()) {
                        InetAddress addr = (InetAddress) ips.nextElement();
                        if (addr.getAddress().length == 4) {
                            oneLanIP = addr;
                            return addr;
                        }

                    }
                }
            }
            if (oneLanIP == null)
                throw new IOException("No LAN IPs found");

            return oneLanIP;
        }
    }

    /**
     * Binds the wildcard address on port first and, on BindException, retries the same port on the
     * LAN IPv4 address. Port 0 lets the OS pick an ephemeral port. target is only used in the log
     * text and is null when called from Accepter; the stack trace shows which caller created the
     * socket.
     */
    private static DatagramSocket getDatagramSocket(Node target, int port)
            throws IOException {
        DatagramSocket ds;
        try {
            ds = new DatagramSocket(port);
        } catch (BindException x) {
            ds = new DatagramSocket(port, getOneLanIP());
        }
        System.out.println("[UdpTransport] created UDP socket " + ds + " on "
                + ds.getLocalPort() + " to reach " + target);
        new Exception("[UdpTransport] created UDP socket " + ds + " on "
                + ds.getLocalPort() + " to reach " + target).printStackTrace();
        return ds;
    }

    /**
     * While true, both the send and receive paths still count packets but discard them.
     */
    boolean dropAll = false;

    public void dropAllPackets()  {
        dropAll = true;
    }

    public void stopDroppingAllPackets()  {
        dropAll = false;
    }

    public void setMyNode(Node node, Endpoint ep) {
        mynode = node;
    }

    /**
     * Set by swapTargetsWith; when true, copyTransportData does not copy sockets.
     */
    boolean importedFromOtherUDP = false;

    /**
     * Only acts when the other transport is also a UdpTransport, and then casts fromEndpoint to
     * UdpEndpoint. For a forwarding-ID endpoint, the other transport's socket for fromTarget
     * becomes this transport's socket for myTarget and vice versa, and each side marks the socket
     * it received as notouch.
     */
    public void swapTargetsWith(Node myTarget, Transport fromTransport,
                                Endpoint fromEndpoint, Node fromTarget) {
        System.out.println("[UDPTransport] Swapping transport targets with "
                + fromTransport.getClass().getName());
        System.out.println("[UDPTransport] My target is " + myTarget);
        System.out.println("[UDPTransport] Other target is " + fromTarget);

        if (fromTransport instanceof UdpTransport) {
            UdpTransport udp = (UdpTransport) fromTransport;
            synchronized (socks_LOCK) {
                synchronized (udp.socks_LOCK) {
                    UdpEndpoint ue = ((UdpEndpoint) fromEndpoint);
                    // True exactly when the source endpoint has a forwarding ID; only in that case
                    // are sockets exchanged.
                    boolean directUDP = ue.hasForwardingID();

                    if (directUDP) {
                        // exchange the datagram sockets of both transports

                        DatagramSocket fromDS = (DatagramSocket) udp.socks
                                .get(fromTarget.getUID());
                        DatagramSocket myDS = (DatagramSocket) socks.get(myTarget
                                .getUID());
                        System.out.println("[UDPTransport] Imported DSocket from shell "
                                + fromDS.getLocalPort());
                        System.out.println("[UDPTransport] Pushed back DSocket into shell "
                                + myDS.getLocalPort());

                        udp.socks.put(fromTarget.getUID(), myDS);
                        socks.put(myTarget.getUID(), fromDS);

                        // remember the swapped sockets so that
                        // cleanupAllConnections leaves them open
                        this.notouch = fromDS;
                        udp.notouch = myDS;
                        importedFromOtherUDP = true;
                        udp.importedFromOtherUDP = true;
                    } else {
                        importedFromOtherUDP = false;
                        udp.importedFromOtherUDP = false;
                    }
                }
            }
        }

    }

    /**
     * Per-second send counters for VERBOSE_PACKET_RATE; lastRateSent is the time after which the
     * next report may print.
     */
    long lastRateSent = 0;
    long lastPacketsSent = 0;
    long lastDroppedSent = 0;

    /**
     * Sends with this transport's own node as the sender UID in the frame.
     */
    public void sendPacketTo(Node target, Endpoint ep, byte[] data,
                             boolean rarelyVerifyLiveness) throws Exception {
        sendPacketTo(mynode, target, ep, data, rarelyVerifyLiveness);
    }

    /**
     * Steps run in a fixed order: count the packet, drop it if dropAll is set, skip a muted
     * endpoint, resolve the socket, optionally stall for reestablish, build the frame, then run
     * the send loop.
     */
    public void sendPacketTo(Node sentFrom, Node target, Endpoint ep,
            byte[] data, boolean rarelyVerifyLiveness) throws Exception {
        if (VERBOSE_UDP_PACKET_TIMING) {
            System.out.println("[UdpTransport] Asked to send packet " + data.length);
        }

        // Counters grow even with verbose output off; they are cleared only when a rate report
        // prints.
        if (dropAll)
            lastDroppedSent++;
        else
            lastPacketsSent++;

        if (VERBOSE_PACKET_RATE) {
            long T = SafeClock.currentTimeMillis();
            // Example: a report at T=5000 sets lastRateSent to 6000, so the next report waits
            // until after 6000 and covers about one second.
            if (T > lastRateSent) {
                System.out.println("[UDPTransport] Packets Sent = "
                        + lastPacketsSent + "/sec, Dropped = "
                        + lastDroppedSent + "/sec");
                lastPacketsSent = 0;
                lastDroppedSent = 0;
                lastRateSent = T + 1000;
            }
        }

        if (dropAll)
            return;

        // ep must be a UdpEndpoint. Its discardAllUntil, set by an earlier failed send, silently
        // drops packets until that time passes.
        UdpEndpoint et = (UdpEndpoint) ep;

        // check we're not dealing with a problem endpoint
        if (SafeClock.currentTimeMillis() < et.discardAllUntil)
            return;

        DatagramSocket sock = null;
        // Resolving the socket under the lock means concurrent first sends to the same target
        // create only one socket. Lookup order: an existing socks entry, then the endpoint's
        // useSock (no new reader), then a new socket with its own PacketReader.
        synchronized (socks_LOCK) {
            // always have a valid datagram socket for this connection
            sock = (DatagramSocket) socks.get(target.getUID());
            if (sock == null) {
                // No reader is started for useSock; the log assumes ensureAcceptingOn already
                // started one on that socket.
                if (et.useSock != null) {
                    sock = et.useSock;
                    System.out.println("[UdpTransport] using existing dsocket on local port "
                            + et.useSock.getLocalPort()
                            + " expect ensureAcceptingOn has been called already");
                    socks.put(target.getUID(), sock);
                } else {

                    // also create a PacketReader for this socket
                    if (et.lport != -1) {
                        // An lport of -1 selects an OS-chosen port (0).
                        System.out.println("[UdpTransport] creating new dsocket on local port "
                                + et.lport);
                        sock = getDatagramSocket(target, et.lport);
                    } else
                        sock = getDatagramSocket(target, 0);

                    // Registered before the reader starts, so a reply arriving on this socket maps
                    // back to the same entry.
                    socks.put(target.getUID(), sock);
                    PacketReader pr = new PacketReader(sock, (UdpEndpoint) ep,
                            true);

                    // Gives a new socket a full timeout window before reestablish can begin; this
                    // line reads System.currentTimeMillis rather than SafeClock.
                    if (FAIL_ON_NO_DATA) {
                        lastReceivedData = System.currentTimeMillis();
                    }

                    pr.start();

                }
            }
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // This check blocks the calling thread inside sendPacketTo until a reader records new
        // traffic or the attempt fails.
        if (FAIL_ON_NO_DATA) {
            if (SafeClock.currentTimeMillis()
                    - lastReceivedData > FAIL_ON_NO_DATA_TIMEOUT) {
                // no data for too long: keep sending reestablish packets
                // until data arrives again
                out.reset();

                // A reestablish frame has the same optional forwarding prefix (int UDP_FORWARD,
                // short forwardingID) followed only by the magic, with no sender or payload.
                if (et.forwardingID != 0) {
                    DataUtils.writeInt(out, UDP_FORWARD);
                    DataUtils.writeShort(out, et.forwardingID);
                }

                DataUtils.writeInt(out, MAGIC_REESTABLISH);

                DatagramPacket dp = new DatagramPacket(out.toByteArray(), out
                        .size());
                if (HACK_SEND_TO_IP != null) {
                    dp.setAddress(HACK_SEND_TO_IP);
                    dp.setPort(HACK_SEND_TO_PORT);
                } else {
                    dp.setAddress(et.inetaddr);
                    dp.setPort(et.port);
                }

                // give up after 1 minute without data
                while (SafeClock.currentTimeMillis()
                        - lastReceivedData > FAIL_ON_NO_DATA_TIMEOUT) {
                    // Sends every 250 ms until a reader refreshes lastReceivedData. The 60000 ms
                    // limit is absolute: with a 5000 ms timeout about (60000-5000)/250 = 220
                    // packets go out before the exception. With a timeout of 60000 or more, one
                    // packet is sent and the exception is thrown.
                    sock.send(dp);
                    Thread.sleep(250);

                    if (SafeClock.currentTimeMillis()
                            - lastReceivedData > 60000) {
                        throw new Exception("Unable to reestablish");
                    }
                }

                // once reestablished send 4 more packets with 1/4 sec gaps,
                // then resume

                Thread.sleep(250);

                sock.send(dp);

                Thread.sleep(250);

                sock.send(dp);

                Thread.sleep(250);

                sock.send(dp);

                Thread.sleep(250);

                sock.send(dp);

                Thread.sleep(50);
            }
        }

        // just send it
        out.reset();

        // Frame layout: the optional forwarding prefix when forwardingID is nonzero, then
        // MAGIC_NODELINK, the sender UID via writeString, and the payload via writeBytes. A
        // PacketReader in this class reads a prefixed frame's first int as UDP_FORWARD and hands
        // it to the alternate handler.
        if (et.forwardingID != 0) {
            DataUtils.writeInt(out, UDP_FORWARD);
            DataUtils.writeShort(out, et.forwardingID);
        }

        DataUtils.writeInt(out, MAGIC_NODELINK);
        DataUtils.writeString(out, sentFrom.getUID());
        DataUtils.writeBytes(out, data);

        DatagramPacket dp = new DatagramPacket(out.toByteArray(), out.size());

        if (HACK_SEND_TO_IP != null) {
            dp.setAddress(HACK_SEND_TO_IP);
            dp.setPort(HACK_SEND_TO_PORT);
        } else {
            dp.setAddress(et.inetaddr);
            dp.setPort(et.port);
        }

        // Only a warning, above 512 bytes. The printed overhead is the header size, the datagram
        // length minus the payload length.
        if (dp.getLength() > 512)
            System.err.println("***WARNING Datagram Packet length is "
                    + dp.getLength() + " overhead "
                    + (dp.getLength() - data.length));

        boolean sent = false;
        boolean failed = false;

        // In discard mode the loop ends by return after the first failure. Otherwise it retries
        // without limit, sleeping 100, 200, 400 ms and so on between attempts.
        while (!sent) {
            try {
                if (VERBOSE_UDP_PACKET_TIMING) {
                    System.out.println("[UdpTransport] Sending through socket");
                }
                sock.send(dp);
                sent = true;

                if (VERBOSE_EVERY_PACKET_SENT || VERBOSE_UDP_PACKET_TIMING) {
                    System.out.println("[UDP Transport] ^" + sock.getPort()
                            + " @" + dp.getAddress() + ":" + dp.getPort()
                            + "  >>" + dp.getLength() + " (fid "
                            + et.forwardingID + ")");
                }

                if (VERBOSE_LIVENESS
                        && SafeClock.currentTimeMillis() >= nextWritePrint) {
                    System.out.println("*** UDP packets going OUT from ^"
                            + sock.getPort() + " to " + dp.getAddress() + ":"
                            + dp.getPort());
                    // watch for liveness
                    nextWritePrint = SafeClock.currentTimeMillis()
                            + VERBOSE_LIVENESS_PRINT_FREQ;
                }

                // In retry mode falloff stays raised after a recovered send; a later call whose
                // first attempt succeeds resets it.
                if (!failed) {
                    falloff = falloffReset;
                }
            } catch (Exception x) {
                if (VERBOSE_EVERY_PACKET_SENT) {
                    if (sock == null)
                        System.out
                                .println("[UDP Transport] ^" + sock + " @"
                                        + dp.getAddress() + ":" + dp.getPort()
                                        + "  >>" + dp.getLength() + " (fid "
                                        + et.forwardingID
                                        + ") *** Failed to send: " + x);
                    else
                        System.out.println("[UDP Transport] ^"
                                + sock.getPort() + " @" + dp.getAddress() + ":"
                                + dp.getPort() + "  >>" + dp.getLength()
                                + " (fid " + et.forwardingID
                                + ") *** Failed to send: " + x);
                }

                // Mutes this endpoint until now plus falloff, then doubles falloff for the next
                // failure. For example, falloff 100 mutes for 100 ms, and the next failure mutes
                // for 200 ms.
                if (DISCARD_PACKET_ON_EXCEPTION) {
                    System.err.println(x + " (will discard for " + falloff
                            + ")");
                    et.discardAllUntil = SafeClock.currentTimeMillis()
                            + falloff;
                    falloff *= 2;

                    failed = true;
                    return;
                } else {
                    failed = true;

                    System.err.println(x + " (will wait for " + falloff + ")");
                    // If the sleep is interrupted, the exception is swallowed and falloff is not
                    // doubled for that round.
                    try {
                        Thread.sleep(falloff);
                        falloff *= 2;
                    } catch (Exception u) {
                        // ignore
                    }

                    // keep trying
                }
            }
        }

        // Reached only in retry mode, because discard mode returns on failure.
        if (failed)
            System.err.println("Able to send OK again...");

    }

    /**
     * Keyed by the endpoint's toString. A second ensureAcceptingOn with an equal key replaces the
     * entry without shutting down the earlier Accepter.
     */
    HashMap accepters = new HashMap();

    /**
     * The Accepter constructor binds the socket and starts the thread, so bind failures are thrown
     * from here.
     */
    public void ensureAcceptingOn(Endpoint ee) throws Exception {
        UdpEndpoint e = (UdpEndpoint) ee;
        e.setIsServerEndpoint(true);
        Accepter accepter = new Accepter(e);
        accepters.put(e.toString(), accepter);
    }

    /**
     * An unknown endpoint is a no-op; the map entry stays after shutdown.
     */
    public void stopAcceptingOn(Endpoint ee) throws Exception {
        UdpEndpoint e = (UdpEndpoint) ee;
        Accepter accepter = (Accepter) accepters.get(e.toString());
        if (accepter != null) {
            accepter.shutdown();
        }
    }

    /**
     * Binds in its constructor. Its thread only starts a PacketReader on the bound socket and then
     * ends.
     */
    class Accepter extends Thread {
        UdpEndpoint e;
        DatagramSocket ssock;
        PacketReader pr;

        /**
         * Closing the socket wakes a reader blocked in receive; die alone only takes effect
         * between packets. If run has not created pr yet, the later reader hits the closed socket
         * and exits.
         */
        private void shutdown() {
            if (pr != null)
                pr.die = true;
            try {
                ssock.close();
            } catch (Exception x) {
                x.printStackTrace();
            }
        }

        /**
         * Leaves e and ssock null and does not start the thread.
         */
        public Accepter() throws Exception {
            super();
            setName("UdpTransport$Accepter");
        }

        public Accepter(UdpEndpoint e) throws Exception {
            this.e = e;
            setName("UdpTransport$Accepter");
            setDaemon(true);

            // Robustness.ALL_UDP_BINDS_FAIL makes every Accepter construction fail before any
            // socket is created.
            if (Robustness.ALL_UDP_BINDS_FAIL)
                throw new Exception("Robustness forcing all UDP binds to fail");

            // Socket choice: the endpoint's existing socket first, then an explicit bindIp, else
            // getDatagramSocket with its LAN-IP retry on e.port.
            if (e.useSock != null) {
                ssock = e.useSock;
            } else if (e.bindIp != null) {
                ssock = new DatagramSocket(e.port,
                        InetAddress.getByName(e.bindIp));
            } else {
                ssock = getDatagramSocket(null, e.port);
            }
            start();
        }

        public void run() {
            // READER DAEMON -- it dies when the socket dies
            pr = new PacketReader(ssock, e, true);

            // Gives a newly listening socket a full timeout window.
            if (FAIL_ON_NO_DATA) {
                lastReceivedData = SafeClock.currentTimeMillis();
            }

            pr.start();

        }
    }

    /**
     * Maps each sender UID to the source address of its latest NodeLink packet; read by
     * getHumanReadableTransportIdentifierFor.
     */
    Cache fromAddresses = new Cache("UdpTransport", 1000);

    /**
     * Holds one socket per transport; a later swap overwrites the earlier one.
     */
    DatagramSocket notouch; // special for udp swap

    // forwarding of all received packets

    Transport fwdTransport;
    /**
     * Forwarding is on whenever fwdTransport is non-null; fwdNode and fwdEndpoint are used only in
     * that case.
     */
    Node fwdNode;
    Endpoint fwdEndpoint;

    /**
     * One daemon per socket; it loops on blocking receive and ends when die is set or the socket
     * errors, then closes the socket.
     */
    class PacketReader extends Thread {
        DatagramSocket sock;
        UdpEndpoint e;
        boolean storeIncoming;

        // set to true to kill the reader nicely
        boolean die = false;

        /**
         * Each sender is registered once per reader: havestored holds every registered UID and
         * grows with each new sender, and lastsaw is the most recent one.
         */
        HashMap havestored = new HashMap();
        String lastsaw = "";

        public PacketReader(DatagramSocket sock, UdpEndpoint e,
                boolean storeIncoming) {
            setName("UdpTransport$PacketReader");
            this.sock = sock;
            this.e = e;
            this.storeIncoming = storeIncoming;
            setDaemon(true);
            setPriority(10);
        }

        /**
         * Per-reader counters for VERBOSE_PACKET_RATE, reset each time a report prints.
         */
        long lastRateReceived = 0;
        long lastPacketsReceived = 0;
        long lastDroppedReceived = 0;

        public void run() {

            long nextReadPrint = 0;

            try {
                // read forever (or at least until the socket is closed)

                byte[] buf = new byte[NodeLink.DEFAULT_MAX_DATA_PER_WRITE * 2];
                // Every packet is received into buf. bin ends at the buffer's end, not the
                // packet's, so parsing relies on the lengths encoded inside the frame.
                ByteArrayInputStream bin = new ByteArrayInputStream(buf);

                for (;;) {
                    // die is checked only between packets, since receive blocks; shutdown also
                    // closes the socket to break out.
                    if (die)
                        break;

                    // The buffer holds twice NodeLink.DEFAULT_MAX_DATA_PER_WRITE;
                    // DatagramSocket.receive truncates longer datagrams to that size.
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    sock.receive(packet);
                    if (VERBOSE_EVERY_PACKET_RECEIVED) {
                        System.out
                                .println("[UDP Transport] ^" + sock.getPort()
                                        + " @" + packet.getAddress() + ":"
                                        + packet.getPort() + "  <<"
                                        + packet.getLength());
                    }

                    // Counted before the drop check, matching the send side.
                    if (dropAll)
                        lastDroppedReceived++;
                    else
                        lastPacketsReceived++;

                    if (VERBOSE_PACKET_RATE) {
                        long T = SafeClock.currentTimeMillis();
                        if (T > lastRateReceived) {
                            System.out.println("[UDPTransport] Packets Received = "
                                    + lastPacketsReceived + "/sec, Dropped = "
                                    + lastDroppedReceived + "/sec");
                            lastPacketsReceived = 0;
                            lastDroppedReceived = 0;
                            lastRateReceived = T + 1000;
                        }
                    }

                    if (dropAll)
                        continue;

                    // got a packet, process it
                    String fromnode = null;
                    try {
                        if (VERBOSE_LIVENESS
                                && SafeClock.currentTimeMillis() >= nextReadPrint) {
                            System.out.println("*** UDP packets coming IN to ^"
                                    + sock.getPort() + " from "
                                    + packet.getSocketAddress());
                            // watch for liveness
                            nextReadPrint = SafeClock.currentTimeMillis()
                                    + VERBOSE_LIVENESS_PRINT_FREQ;
                        }

                        // Rewinds bin to the start of buf so the new packet's bytes are read from
                        // offset 0.
                        bin.reset();

                        // The first int picks the handling: reestablish, a NodeLink frame, or
                        // anything else for the alternate handler.
                        int magic = DataUtils.readInt(bin);
                        // A reestablish packet carries nothing after the magic and only refreshes
                        // the liveness time.
                        if (magic == MAGIC_REESTABLISH) {
                            // a reestablish packet counts as received data
                            if (FAIL_ON_NO_DATA) {
                                System.out
                                        .println("DELETEME REESTABLISH RECEIVED");
                                lastReceivedData = SafeClock
                                        .currentTimeMillis();
                            }
                        } else if (magic == MAGIC_NODELINK) {
                            // a normal NodeLink packet

                            fromnode = DataUtils.readNString(bin, 100000);

                            // remember how to get to this node
                            fromAddresses.addToCache(fromnode,
                                    packet.getAddress());

                            byte[] dat = DataUtils.readNBytes(bin, 10000000);

                            // if on first receive - we now have enough
                            // information to
                            // construct a SocketAddress and therefore
                            // respond to the node we just received from
                            // (as a NodeLink remote node). Note we don't
                            // care here what channel it came in on
                            // remember that the UDP port may be a random OS
                            // port, but it will still speak to us
                            if (storeIncoming && !lastsaw.equals(fromnode)
                                    && !havestored.containsKey(fromnode)) {
                                // First packet from a new sender on this reader: the sender's
                                // address and port become a reply endpoint registered on the local
                                // node.
                                if (FAIL_ON_NO_DATA) {
                                    lastReceivedData = SafeClock
                                            .currentTimeMillis();
                                }

                                // then register the node's address so we can
                                // reply to it
                                UdpEndpoint ue = new UdpEndpoint(packet
                                        .getAddress(), packet.getPort());
                                // The reply endpoint inherits the listening endpoint's socket and
                                // forwarding ID, so replies use the same socket and prefix.
                                if (e.useSock != null)
                                    ue.setExistingDatagramSocket(e.useSock);
                                if (e.hasForwardingID())
                                    ue.setForwardingID(e.forwardingID);
                                mynode.setRemoteNodeAddress(new Node(fromnode),
                                        ue, UdpTransport.this);

                                // also use this datagram socket for sending
                                // to this node
                                synchronized (socks_LOCK) {
                                    // Replies go out from the socket that received, so the peer
                                    // sees the local port it already talks to. This overwrites any
                                    // earlier socket mapped for that UID.
                                    socks.put(fromnode, sock);
                                }

                                havestored.put(fromnode, fromnode);
                                lastsaw = fromnode;
                            }

                            // Every NodeLink frame refreshes liveness, which ends a sender's
                            // reestablish loop.
                            if (FAIL_ON_NO_DATA) {
                                lastReceivedData = SafeClock.currentTimeMillis();
                            }

                            // When forwarding, the payload goes to fwdNode through fwdTransport
                            // instead of the local node, and the original sender UID is not passed
                            // on.
                            if (areForwarding()) {
                                fwdTransport.sendPacketTo(fwdNode, fwdEndpoint,
                                        dat, false);
                            } else {
                                mynode.processPacket(dat, fromnode);
                            }
                        } else {
                            // Any other magic, including frames that start with the UDP_FORWARD
                            // prefix, is passed raw with its socket to the endpoint's alternate
                            // handler, if one is set.
                            UdpPacketHandler alt = e
                                    .getAlternateSocketHandler();
                            if (alt != null) {
                                alt.incomingPacket(sock, packet);
                            } else {
                                System.out
                                        .println("Unrecognised packet (" + magic
                                                + ") with no alternate handler");
                            }
                        }

                    } catch (Exception e) {
                        // ignore packet
                        System.out.println("ERROR interpreting packet length "
                                + packet.getLength() + " from " + fromnode);
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // death handler
                // that's okay, when the socket closes we end up getting
                // SocketException here
            }

            // Runs on every exit, including the die break. Closing also affects senders that hold
            // this socket in socks or through useSock.
            try {
                // cleanup on failure
                sock.close();
            } catch (Exception e) {

            }
        }

    }

    class DatagramAddress {
        InetAddress address;
        int port;

        public DatagramAddress(InetAddress address, int port) {
            this.address = address;
            this.port = port;
        }
    }

    /**
     * Closes every socket in socks except notouch, which also ends the PacketReaders on those
     * sockets. The entries stay in the map.
     */
    public void cleanupAllConnections() throws Exception {
        synchronized (socks_LOCK) {
            try {
                Object[] all = socks.values().toArray();
                System.out.println("[UDPTransport] cleaning up " + all.length
                        + " sockets");

                for (int i = 0; i < all.length; i++) {
                    try {
                        // Identity comparison: only the exact swapped socket object is kept open.
                        if (all[i] != notouch) {
                            System.out.println("[UDPTransport] closing "
                                    + all[i]);
                            ((DatagramSocket) all[i]).close();
                        } else
                            System.out.println("[UDPTransport] Leaving "
                                    + all[i]);
                    } catch (Throwable t) {
                        // ignore this close
                        t.printStackTrace();
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * A target with no socket throws NullPointerException inside the try; it is printed and
     * ignored. The entry stays in the map.
     */
    public void cleanupAllConnectionsTo(Node target) throws Exception {
        synchronized (socks_LOCK) {
            try {
                ((DatagramSocket) socks.get(target.getUID())).close();
            } catch (Throwable t) {
                // ignore this close
                t.printStackTrace();
            }
        }
    }

    // forward all received packets to another transport
    public void forwardAllPacketsTo(Transport transport, Node target,
                                    Endpoint ep) throws Exception {
        // Passing a null transport turns forwarding off, since areForwarding checks only
        // fwdTransport.
        this.fwdEndpoint = ep;
        this.fwdNode = target;
        this.fwdTransport = transport;
    }

    public boolean areForwarding() {
        if (fwdTransport != null)
            return true;
        return false;
    }

    /**
     * For forwarding-ID endpoints, newTarget is mapped to the same socket object as currentTarget
     * unless a swap already imported one. Closing it through either target closes it for both.
     */
    public void copyTransportData(Node currentTarget, Node newTarget,
                                  Endpoint myEndpoint) {
        UdpEndpoint ue = (UdpEndpoint) myEndpoint;
        if (ue.hasForwardingID()) {
            // copy the sockets to the new target
            if (!importedFromOtherUDP) {
                System.out.println("[UDPTransport] Proxied UDP - copying DSocket from current target "
                        + currentTarget + " to new target " + newTarget);
                synchronized (socks_LOCK) {
                    DatagramSocket myDS = (DatagramSocket) socks.get(currentTarget
                            .getUID());
                    // If currentTarget has no socket, null is stored; sendPacketTo treats that
                    // like a missing entry and creates a new socket.
                    socks.put(newTarget.getUID(), myDS);
                }
            } else {
                System.out.println("[UDPTransport] Proxied UDP but socket already imported from other UDP transport");
            }
        } else {
            System.out.println("[UDPTransport] Direct UDP - not copying DSocket from current target "
                    + currentTarget + " to new target " + newTarget);
        }
    }
}
