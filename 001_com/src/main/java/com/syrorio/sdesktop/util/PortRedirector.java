/*
 * Tunnels TCP connections across a message channel shared with a peer PortRedirector, pairing a
 * local socket with a socket the peer opens to the requested host and port. The local socket is
 * accepted by a port listener or by the built-in SOCKS 4/5 server. The reader thread in run takes
 * messages from the MessageReader and either queues them to a per-connection
 * InstanceMessageHandler or handles control messages itself through handleMessage.
 * RedirectInstance threads read socket bytes and send them through the shared MessageWriter,
 * optionally gzip-compressed and Blowfish-encrypted. Connections are keyed by a long UID in
 * instances and listeners by UID in listeners, both guarded by LOCK; both ends run this same class
 * and set each other's flags by message.
 */
package com.syrorio.sdesktop.util;

import com.syrorio.nodelink.InfiniteLoop;
import com.syrorio.nodelink.utils.BlockingObjectInputStream;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.utils.blowfish.Blowfish;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import utils.message.Message;
import utils.message.MessageReader;
import utils.message.MessageUtils;
import utils.message.MessageWriter;
import utils.stream.StreamPiper;

public class PortRedirector extends Thread implements MSG {
    /**
     * When true, connection UIDs come from a plain counter starting at 0 instead of the
     * time-and-random formula in redirectSocket; being static, it applies to every PortRedirector
     * in the process.
     */
    public static boolean PAIRED_REDIRECTORS_NO_CLASH_USE_SMALL_UIDS = false;

    /**
     * Size of each socket read in RedirectInstance, so one data message carries at most 4096
     * payload bytes before compression or encryption.
     */
    int BUFSIZE = 4096;


    /**
     * Bit flags sent as the filters field of a 589825 data message; a value of 3 means the payload
     * was compressed and then encrypted, and handleMessage undoes them in reverse order.
     */
    int COMPRESSION=1;
    int ENCRYPTION=2;

    MessageReader mr;
    MessageWriter mw;
    Blowfish encrypt;
    Blowfish decrypt;
    /**
     * Both flags are read by every RedirectInstance on each packet, so a change affects
     * connections already open; the peer changes its own copies through messages 589830 and
     * 589831.
     */
    boolean compress = false;
    boolean secure = false;
    /**
     * When set, redirectSocket connects straight to the target from this process and the message
     * channel is not used for that connection.
     */
    boolean skipTunnel = false;

    boolean socks = false;
    int socksPort = 1080;

    /**
     * Guards UID_count, which is read only when the small-UID mode is on.
     */
    Object UID_LOCK = new Object();
    int UID_count=0;

    SocksThread socksThread;
    Object totalSent_LOCK = new Object();
    /**
     * Outgoing counters: before sums the socket read counts, after sums the serialized message
     * lengths, so after includes message framing.
     */
    double totalSentBefore=0;
    double totalSentAfter=0;

    Object totalRecv_LOCK = new Object();
    /**
     * Incoming counters: before is the payload size after decryption but before decompression,
     * after is the size written to the local socket.
     */
    double totalRecvBefore=0;
    double totalRecvAfter=0;

    /**
     * Wire payload over delivered bytes, e.g. 1000 compressed bytes expanding to 4000 give 0.25;
     * with no traffic both counters are zero and double division yields NaN rather than throwing.
     */
    public double getCompressionRatioReceived() {
        synchronized( totalRecv_LOCK) {
        return totalRecvBefore/totalRecvAfter;
        }
    }
    /**
     * Serialized bytes over raw bytes read, e.g. 4096 bytes read that leave as a 1100-byte message
     * give about 0.27.
     */
    public double getCompressionRatioSent() {
        synchronized( totalSent_LOCK) {
        return totalSentAfter/totalSentBefore;
        }
    }
    /**
     * Inverse of the received ratio, so the 1000-to-4000 example gives 4.0.
     */
    public double getCompressionSpeedupReceived() {
        synchronized( totalRecv_LOCK) {
        return totalRecvAfter/totalRecvBefore;
        }
    }
    /**
     * Inverse of the sent ratio, so 4096 bytes sent as 1100 give about 3.7.
     */
    public double getCompressionSpeedupSent() {
        synchronized( totalSent_LOCK) {
        return totalSentBefore/totalSentAfter;
        }
    }

    /**
     * Copies the instances under LOCK and builds the strings outside it; instances created for the
     * peer in handleMessage never get a target, so their entries are null, while "-" appears only
     * when reading an entry throws.
     */
    public String[] getRedirectedTargets() {
        Object[] all;
        synchronized( LOCK ) {
            all = instances.values().toArray();
        }
        String[] insts = new String[all.length];
        for ( int i = 0 ; i < all.length ; i++ ) {
            try {
                insts[i] = ((RedirectInstance) all[i]).target;
            } catch ( Exception x ) {
                insts[i] = "-";
            }
        }
        return insts;
    }
    /**
     * Next port number reported in SOCKS 5 replies by writeV5Binding; it cycles through 10000 to
     * 64999.
     */
    int next=10000;
    Object next_LOCK = new Object();
    /**
     * Local SOCKS listener on socksPort; each accepted socket gets its own SocksHandlerThread.
     * uids collects the connection UIDs handed out by redirectSocket so shutdown can close them,
     * and it is a synchronized list because handler threads add to it concurrently.
     */
    class SocksThread extends Thread {
        boolean shutdown=false;
        ServerSocket ssock;
        List uids = Collections.synchronizedList(new ArrayList());
        /**
         * Clears the outer socksThread reference first so setSocks can start a new listener, then
         * closes the server socket, which makes the blocked accept throw; run then sees shutdown
         * set and leaves its loop. Each recorded connection is then torn down, which also notifies
         * the peer.
         */
        public void shutdown() {
            socksThread = null;

            shutdown = true;
            try {
                ssock.close();

            } catch ( Throwable t ) {
            }
            try {
                this.interrupt();
            } catch ( Throwable t ) {
            }
            for ( int i = 0 ; i < uids.size() ; i++ ){
                try {
                    shutdownRedirectInstance((Long) uids.get(i) );
                } catch ( Throwable t ) {
                }
            }

        }
         /**
          * The outer loop rebinds after any failure: a BindException waits 25 seconds, other
          * IOExceptions, including the one caused by shutdown closing the socket, close and retry
          * after 50 ms, and anything else waits 5 seconds. The inner loop has no exit of its own
          * and ends only by an exception from accept. socksPort is read at each bind, so a port
          * changed through setSocks takes effect at the next rebind.
          */
         public void run() {
        InfiniteLoop il = new InfiniteLoop();
        while ( !shutdown ) {
            il.LOOP();
            try {
                System.out.println("[SOCKS] Listening for incoming SOCKS connections on " + socksPort);
                // Backlog 250 and bound to the loopback address, so only processes on this machine
                // can reach the SOCKS server.
                ssock = new ServerSocket(socksPort,250,InetAddress.getLoopbackAddress());
                InfiniteLoop il2 = new InfiniteLoop();
                while ( 1==1 ) {
                    il2.LOOP();


                    Socket sock = ssock.accept();
                    System.out.println("[SOCKS] socket came in on " + socksPort);
                    SocksHandlerThread handler = new SocksHandlerThread(sock);
                    handler.start();
                }
            } catch ( BindException x ) {
                System.out.println("[SOCKS] Unable to listen on socks port");
                try {
                    Thread.sleep(25000);
                } catch ( Exception xx ) {

                }
            } catch ( IOException x ) {
                try {
                    ssock.close();
                } catch ( Exception xx ) {
                }
                try {
                    Thread.sleep(50);
                } catch ( Exception xx ) {

                }
            } catch ( Exception x ) {
                try {
                    Thread.sleep(5000);
                } catch ( Exception xx ) {

                }
                System.out.println("[SOCKS] Unknown error listening");
                x.printStackTrace();
            }
        }
    }
    /**
     * Performs one SOCKS 4 or SOCKS 5 handshake on an accepted socket and then hands the socket to
     * redirectSocket; on an IOException it waits three seconds and closes the socket.
     */
    class SocksHandlerThread extends Thread {
        Socket sock;
        /**
         * Six zero bytes filling the port and address fields of a SOCKS 4 reply.
         */
        byte[] empty = new byte[6];
        public SocksHandlerThread(Socket sock) {
            this.sock = sock;
        }

        public void run() {
            DataOutputStream out = null;
            try {
                // Both streams are buffered, so replies reach the client only after flush; the
                // same buffered input is later passed to redirectSocket so bytes the client sent
                // right after its request, already pulled into the buffer, are not lost.
                DataInputStream in = new DataInputStream( new BufferedInputStream( sock.getInputStream() ) );
                out = new DataOutputStream( new BufferedOutputStream( sock.getOutputStream() ) );
                // The first byte selects the protocol: 4 or 5, any other value is refused.
                int cver = in.read();
                System.out.println("[SOCKS] Reading SOCKS request");

                if ( cver == 4 ) {
                    System.out.println("[SOCKS] v4 request");
                    // First byte of the eight-byte SOCKS 4 reply, sent before the request is read;
                    // the status byte and six padding bytes follow once the outcome is known, 90
                    // for granted and 91 for refused.
                    out.write(0);
                    out.flush();
                    try {
                        int B=1;
                        String ip;
                        int port;
                        // Command byte 1 is CONNECT; any other command is refused through the
                        // IOException below.
                        if ( (B=in.read()) == 1 ) {
                            System.out.println("[SOCKS] TCP connection request");
                            // TCP connection request
                            DataInputStream din = new DataInputStream(in);
                            // Request layout after the command: two-byte big-endian port, four
                            // address bytes, then a zero-terminated user id. Each address byte is
                            // masked with 0xFF so values above 127 do not print negative, e.g.
                            // byte -64 becomes 192.
                            port = din.readUnsignedShort();
                            ip = "";
                            ip += (0x000000FF & ((int) din.readByte()));
                            ip += '.';
                            ip += (0x000000FF & ((int) din.readByte()));
                            ip += '.';
                            ip += (0x000000FF & ((int) din.readByte()));
                            ip += '.';
                            ip += (0x000000FF & ((int) din.readByte()));
                            // read user name

                            B=1;
                            // Skips the user id: B starts at 1 so the first pass only reads, and
                            // reading continues until a zero byte arrives, which grants the
                            // request; if the stream ends first, read returns -1 and the handshake
                            // fails.
                            InfiniteLoop il = new InfiniteLoop();
                            do {
                                if ( B == 0 ) {
                                    System.out.println("[SOCKS] Asked to connect to "+ip+":"+port+", passing to C-PortRedirector");
                                    out.write(90);
                                    out.write(empty);
                                    out.flush();

                                    // pass off socket to C-PortRedirector

                                    redirectSocket(sock,din,ip,port,uids);
                                    return;
                                }
                                il.LOOP();
                            } while ( (B=in.read()) != -1 );
                            // bad closure
                            throw new IOException("End of stream during SOCKS handshake");
                        } else {
                            throw new IOException("[SOCKS] Bind requests not supported, only TCP connection requests are supported");
                        }
                    } catch ( IOException x ) {
                        System.out.println("[SOCKS] Refused: "+x);
                        x.printStackTrace();
                        try {
                            out.write(91);
                            out.write(empty);
                            out.flush();
                        } catch ( IOException xx ) {}
                        try {
                            Thread.sleep(3000);
                        } catch ( Exception xx ) {

                        }
                        try {
                            sock.close();
                        } catch ( Exception xx ) {

                        }

                    }
                } else if ( cver == 5 ) {
                    System.out.println("[SOCKS] v5 request");
                    // First byte of the method-selection reply; the chosen method byte follows
                    // once the client's offered methods are read.
                    out.write(5);
                    out.flush();
                    boolean noAuthSupported = false;
                    boolean userPassSupported = false;
                    // Among the offered methods, 0x00 (no authentication) wins over 0x02
                    // (username/password) when both are present; with neither, 0xFF is sent and
                    // the handshake fails.
                    int auths = in.read();
                    for ( int i = 0 ; i < auths ; i++ ) {
                        int auth = in.read();
                        if ( auth == 0x00 ) {
                            noAuthSupported = true;
                        }
                        if ( auth == 0x02 ) {
                            userPassSupported = true;
                        }
                    }
                    if ( noAuthSupported ) {
                        out.write(0x00);
                        out.flush();
                    } else if ( userPassSupported ) {
                        out.write(0x02);
                        out.flush();
                        int version = in.read();
                        // Subnegotiation version 1: the one-byte length-prefixed username and
                        // password are consumed, and status 0 accepts any credentials; any other
                        // version gets status 1 and the handshake fails.
                        if ( version == 1 ) {
                            // user name and password are read and ignored
                            int ulen = in.read();
                            for ( int i = 0 ; i < ulen ; i++ ) {
                                int a = in.read();
                            }
                            int plen = in.read();
                            for ( int i = 0 ; i < plen ; i++ ) {
                                int a = in.read();
                            }
                            out.write(version);
                            out.write(0);
                            out.flush();

                        } else {
                            // bad version
                            out.write(version);
                            out.write(1);
                            out.flush();
                            throw new IOException("Unsupported username/password login version");
                        }
                    } else {
                        out.write(0xFF);
                        out.flush();
                        throw new IOException("No supported authentication methods for client");
                    }
                    // ok, basics out of the way, now read real request

                    if ( in.read() != 5 ) {
                        throw new IOException("Malformed client request - SOCKS version 0x05 not provided before connection request");
                    }
                    int command = in.read();
                    // reserved
                    in.read();
                    int addressType=in.read();

                    DataInputStream din = new DataInputStream(in);

                    StringBuffer ip = new StringBuffer();
                    // Builds the host text by address type: 0x01 gives dotted decimal, 0x03 a
                    // length-prefixed name with each byte taken as a char, 0x04 sixteen bytes as
                    // eight colon-separated groups of four hex digits, e.g. bytes 0x0a and 0x0b
                    // give "0a0b". Any other type reads no address bytes and leaves the host
                    // empty.
                    if ( addressType == 0x01 ) {
                        // v4 address
                         ip.append(0xFF & ((int) din.readByte()));
                        ip.append('.');
                        ip.append(0xFF & ((int) din.readByte()));
                        ip.append('.');
                        ip.append(0xFF & ((int) din.readByte()));
                        ip.append('.');
                        ip.append(0xFF & ((int) din.readByte()));

                    } else if ( addressType == 0x03 ) {
                        // host name - 1 byte length preceeds
                        int len = in.read();
                        for ( int i = 0 ; i < len ; i++ ) {
                            ip.append( (char) in.read() );
                        }

                    } else if ( addressType == 0x04 ) {
                        // v6 address
                        ip.append(String.format("%02x", 0xFF & (int)din.readByte()));
                        ip.append(String.format("%02x", 0xFF & (int)din.readByte()));
                        ip.append(':');
                        ip.append(String.format("%02x", 0xFF & (int)din.readByte()));
                        ip.append(String.format("%02x", 0xFF & (int)din.readByte()));
                        ip.append(':');
                        ip.append(String.format("%02x", 0xFF & (int)din.readByte()));
                        ip.append(String.format("%02x", 0xFF & (int)din.readByte()));
                        ip.append(':');
                        ip.append(String.format("%02x", 0xFF & (int)din.readByte()));
                        ip.append(String.format("%02x", 0xFF & (int)din.readByte()));
                        ip.append(':');
                        ip.append(String.format("%02x", 0xFF & (int)din.readByte()));
                        ip.append(String.format("%02x", 0xFF & (int)din.readByte()));
                        ip.append(':');
                        ip.append(String.format("%02x", 0xFF & (int)din.readByte()));
                        ip.append(String.format("%02x", 0xFF & (int)din.readByte()));
                        ip.append(':');
                        ip.append(String.format("%02x", 0xFF & (int)din.readByte()));
                        ip.append(String.format("%02x", 0xFF & (int)din.readByte()));
                        ip.append(':');
                        ip.append(String.format("%02x", 0xFF & (int)din.readByte()));
                        ip.append(String.format("%02x", 0xFF & (int)din.readByte()));
                    }
                    String shost = ip.toString();
                    // The port follows the address for every address type, two bytes big-endian.
                    int port = din.readUnsignedShort();

                    // Only CONNECT (0x01) is served; other commands get reply code 7 and the
                    // handshake fails.
                    if ( command == 0x01 ) {
                        // tcp connection request
                        System.out.println("[SOCKS] v5 TCP connection request");
                        System.out.println("[SOCKS] Asked to connect to "+shost+":"+port);
                        // Success reply: version 5 and status 0, then writeV5Binding adds the
                        // reserved byte and bound address; it is flushed before redirection starts
                        // so the client can begin sending data.
                        out.write(5);
                        out.write(0);
                        writeV5Binding(sock,out,addressType);
                        out.flush();
                        
                        System.out.println("[SOCKS] Sent accept to client for "+shost+":"+port+", passing to C-PortRedirector");
                        redirectSocket(sock,din,shost,port,uids);
                        System.out.println("[SOCKS] Successfully redirected "+shost+":"+port+", "+addressType);
                        return;
                    } else {
                        // unsupported command
                        out.write(5);
                        out.write(7);
                        writeV5Binding(sock,out,addressType);
                        out.flush();

                        throw new IOException("[SOCKS] unsupported command "+(command));
                    }

                } else {
                    throw new IOException("Unsupported SOCKS version "+cver);
                }
            } catch ( IOException x ) {
                System.out.println("[SOCKS] Error: "+x);
                x.printStackTrace();
                try {
                    Thread.sleep(3000);
                } catch ( Exception xx ) {
                    }
                try {
                    sock.close();
                } catch ( Exception xx) {}


            }

        }


    }
    /**
     * Writes the tail of a SOCKS 5 reply: reserved 0, address type 1 (IPv4), a fixed four-byte
     * address and a two-byte big-endian port taken from next. The counter wraps under next_LOCK:
     * with next at 64999, mine gets 64999 and next reaches 65000, which resets it to 10000.
     */
    private void writeV5Binding(Socket sock, DataOutputStream out, int addressType) throws IOException {
        int mine;
        out.write(0);
        out.write(1);
        out.write(192);
        out.write(168);
        out.write(1);
        out.write(222);
        synchronized( next_LOCK ) {
            mine = next++;
            if ( next == 65000 ) {
                next = 10000;
            }
        }
        System.out.println("Responded with accept on 192.168.1.222:"+mine );
        out.writeShort(mine);
        out.flush();
        }

    }

    /**
     * Only state changes act: off to on starts a listener when none runs, on to off shuts it down;
     * calling again with the same state only updates socksPort, which a running listener uses at
     * its next rebind.
     */
    public void setSocks(boolean on,int port) {
        socksPort = port;
        if ( !socks && on ) {

            if ( socksThread == null ){
                System.out.println("[SOCKS] Starting SOCKS listener on "+port);
                socksThread = new SocksThread();
                socksThread.start();
            }
        } else if ( socks && !on ) {
            if ( socksThread != null ) {
                System.out.println("[SOCKS] Shutting down SOCKS listening");

                try {
                    socksThread.shutdown();
                } catch ( Exception e ) {}
            }
        }
        socks = on;
    }
    /**
     * Stops the SOCKS listener, shuts down every listener with its connections while notifying the
     * peer, then sends 589832, which makes the peer's handleMessage return false and its reader
     * thread exit. This object's own reader thread keeps running.
     */
    public void shutdown() {

        try {
            socksThread.shutdown();
        } catch ( Throwable t ) {t.printStackTrace();}
        removeAllRedirection(true);
        Message m = new Message( 589832 );
        try {
            mw.write(m);
        } catch ( Exception x ) {
        	x.printStackTrace();
        }

    }
    /**
     * Read by redirectSocket, so it affects only connections redirected afterwards.
     */
    public void setSkipTunnel(boolean b ) {
        skipTunnel = b;
    }
    /**
     * Sets the local flag and sends 589830 so the peer sets its own, making both directions
     * compress; a failed write is only printed, and the two sides then differ.
     */
    public void setCompressTransferredData(boolean b) {
        compress = b;
        Message m = new Message( 589830 );
        m.append( compress );
        try {
            mw.write(m);
        } catch ( Exception x ) {
            x.printStackTrace();
        }
    }
    /**
     *Turns encryption of the transferred data on or off and tells the remote side.
     */
    public void setEncryptTransferredData(boolean b) {
        secure = b;
                Message m = new Message( 589831 );
                m.append( b );
                try {
                    mw.write(m);
                } catch ( Exception x ) {
                    x.printStackTrace();
                }
    }
    /**
     * Without ciphers encryption must stay off, because RedirectInstance and handleMessage use
     * encrypt and decrypt whenever secure or the ENCRYPTION flag is set.
     */
    public PortRedirector(MessageReader r, MessageWriter w ) {
        this( r, w, null );
    }
    /**
     *@param blowfishes the encrypting and the decrypting cipher, used while encryption is turned on
     */
    public PortRedirector(MessageReader r, MessageWriter w, Blowfish[] blowfishes ) {
        // blowfishes[0] encrypts outgoing payloads and blowfishes[1] decrypts incoming ones, so
        // the peer needs the matching pair. The reader thread starts at the end, after all field
        // initializers have run, so messages may already be handled before the caller gets the
        // object back.
        mr = r;
        mw = w;
        if ( blowfishes != null ) {
            encrypt = blowfishes[0];
            decrypt = blowfishes[1];
        }
        start();
    }


    /**
     * Checked only between messages in run, so a thread waiting in mr.read stays there until the
     * next message arrives.
     */
    boolean die = false;
    public void die() {
        die = true;
    }

    /**
     * Single reader of mr. Create messages (589824) get a fresh InstanceMessageHandler and go into
     * its queue; data (589825) and close (589826) messages go to the existing handler for their
     * UID and are dropped when none exists. Everything else is handled on this thread, and
     * handleMessage returns false only for 589832, which ends the thread. Per-connection threads
     * keep a slow socket write or connect for one UID from stalling the reader and every other
     * connection.
     */
    public void run() {
        Message m=null;
        try {
            while ( !die ) {
                m = mr.read();
                long T = System.currentTimeMillis();
                int type = m.getType();
                if ( type == 589824 ) {
                    // create a seperate socket instance handler to avoid clashing with other instance reads
                    Long instanceUID = (Long) m.get(0);
                    InstanceMessageHandler imh = startInstanceMessageHandler(instanceUID);
                    imh.bob.add(m);
                } else if ( type == 589825 || type == 589826 ) {
                    // some other instance handler is handling this data
                    Long instanceUID = (Long) m.get(0);
                    InstanceMessageHandler imh;
                    synchronized( msgHandlers_LOCK ) {
                        imh = (InstanceMessageHandler) msgHandlers.get(instanceUID);
                    }
                    if ( imh != null ) imh.bob.add(m);
                } else {
                    // this is some public port command, we handle it here
                    if ( !handleMessage(m) ) {
                        // return from the thread
                        return;
                    }
                }
                // T starts after the read returns, so waiting for the next message is excluded;
                // dispatch taking over two seconds is logged to stderr.
                T = System.currentTimeMillis() -T ;
                if ( T > 2000 ) {
                    System.err.println("Slow transaction ("+T+"): "+m);
                }

            }
        } catch( IOException e ) {
            // Ending here stops all message handling, but open sockets and their threads are left
            // as they are.
            System.out.println("(Port Redirector Util) LAST MESSAGE:"+m);
            System.out.println("[PortRedirector] "+e);
        } catch( Throwable e ) {
            System.out.println("(Port Redirector Util) LAST MESSAGE:"+m);

            e.printStackTrace();
        }

    }
    Object msgHandlers_LOCK = new Object();
    /**
     * Maps a connection UID (Long) to its InstanceMessageHandler, guarded by msgHandlers_LOCK
     * rather than LOCK.
     */
    HashMap msgHandlers = new HashMap();
    /**
     * One thread per connection UID that takes the messages queued in bob and runs handleMessage
     * on each in turn; it ends when next() throws, e.g. after closeInstanceHandler closes the
     * queue. The boolean from handleMessage is ignored here.
     */
    class InstanceMessageHandler extends Thread {
        Long instanceUID;
        BlockingObjectInputStream bob = new BlockingObjectInputStream();
        public InstanceMessageHandler(Long uid) {
            instanceUID = uid;
        }

        public void run() {
            try {
                while ( 1 == 1 ) {
                    // block until next one is available
                    Message m = (Message) bob.next();
                    handleMessage(m);
                }
            } catch ( Exception x ) {
                System.out.println("(Port Redirector Util) Instance message handler closed "+instanceUID+" - "+x);
                return;
            }

        }
    }
    /**
     * A duplicate UID only logs a warning, and the new handler replaces the old one in the map.
     * The handler is registered before it starts, so messages routed to this UID right afterwards
     * find it.
     */
    InstanceMessageHandler startInstanceMessageHandler(Long instanceUID) {
        System.out.println("(Port Redirector Util) Starting instance message handler on "+instanceUID);
        InstanceMessageHandler imh = new InstanceMessageHandler(instanceUID);
        synchronized( msgHandlers_LOCK ) {
            if ( msgHandlers.containsKey(instanceUID) ) {
                System.err.println("(Port Redirector Util) WARNING Asked to create instance with existing UID "+instanceUID);
            }
            msgHandlers.put(instanceUID,imh);
        }
        imh.start();
        return imh;
    }
    // closes the insance handler, doesn't close the actual instance
    void closeInstanceHandler(Long uid) {
        // Removes the handler under the lock and closes its queue with an IOException so the
        // thread's blocking next() can end; a UID without a handler leaves imh null, and the
        // resulting exception is absorbed by the catch.
        InstanceMessageHandler imh;
        synchronized( msgHandlers_LOCK ) {
            imh = (InstanceMessageHandler) msgHandlers.remove(uid);
        }
        try {
            imh.bob.setClosed(new IOException("Instance handling for "+uid+" closed"));
        } catch ( Throwable t ) {

        }
    }
    /**
     * Listens on lport on all local interfaces and tunnels each accepted socket to host:rport
     * through the peer; uids records every connection it created so shutdown can end them. Binding
     * happens in run, so a port already in use is reported there and leads to shutdown.
     */
    class RedirectListener extends Thread {
        int lport;
        int rport;
        String host;
        long UID;
        ServerSocket ssock;
        boolean die = false;
        ArrayList uids = new ArrayList();
        public void startup() throws IOException {
            ssock = new ServerSocket(lport,250);
        }
        /**
         * Closing ssock makes a blocked accept throw, which sends run into its catch and calls
         * shutdown again; that second call closes nothing new but repeats the 589826 notice for
         * each UID. The listener removes itself from listeners under LOCK.
         */
        public void shutdown() {
            die = true;
            try {
                ssock.close();
            } catch ( Exception t ) {}

            for ( int i = 0 ; i < uids.size() ; i++ ) {
                Long UID = (Long) uids.get(i);
                shutdownRedirectInstance(UID);
            }
            try {
                synchronized( LOCK ) {
                    listeners.remove( new Long(UID) );
                }
            } catch ( Exception t ) {

            }
        }
        public void run() {
            try {
                startup();
                System.out.println("[C-PortRedirector] bound to "+lport+" OK, waiting for sockets");
                InfiniteLoop il = new InfiniteLoop();
                while ( !die ) {
                    il.LOOP();


                    Socket sock = ssock.accept();
                    System.out.println("[C-PortRedirector] socket came in on " + lport);
                    // A new buffered stream per socket; redirectSocket adds the new connection's
                    // UID to this listener's uids.
                    redirectSocket(sock, new DataInputStream( new BufferedInputStream( sock.getInputStream() ) ), host,rport,uids);

                }
            } catch ( IOException x ) {
                System.out.println("[C-PortRedirector] failed: "+x);
                x.printStackTrace();
                shutdown();
            }
        }
    }
    /**
     * Removes and closes the local socket if present and sends 589826 whether or not it was found,
     * so the peer closes its side; the local RedirectInstance then sees its read fail and sends
     * its own close notice.
     */
    private void shutdownRedirectInstance(Long UID ) {
        RedirectInstance inst;
        synchronized( LOCK ) {
            inst = (RedirectInstance) instances.remove(UID);
        }
        try {
            if ( inst != null ) {
                inst.sock.close();
            }

        } catch ( Exception x ) {
        	x.printStackTrace();
        }
        Message m = new Message(589826);
        m.append(UID);
        m.append("redirection on this port shut down");
        try {
            mw.write(m);
        } catch ( IOException x ) {
            x.printStackTrace();
        }
    }
    /**
     * Takes over an accepted socket together with the stream already used to read it. With
     * skipTunnel, two LocalPiperInstance threads copy bytes between the client and a new socket to
     * host:rport, and no UID is created. Otherwise the connection is registered, its reply handler
     * started and 589824 sent, and only then is its reader thread started, so the peer gets the
     * create message before any data for that UID.
     */
    private void redirectSocket(Socket sock,DataInputStream din, String host, int rport, List uids ) throws IOException {
        RedirectInstance inst = new RedirectInstance("[C-PortRedirector] ",din );
        if ( skipTunnel ) {
            Socket localSock = new Socket(host,rport );
            Socket[] sockets = new Socket[] { sock, localSock };
            new LocalPiperInstance(din,localSock.getOutputStream(),sockets, sock );
            new LocalPiperInstance(localSock.getInputStream(), sock.getOutputStream(),sockets, localSock);
            return;
        }
        inst.target = host+":"+rport;
        // The default UID mixes the clock, a random part and counter, e.g. at millisecond 1000
        // with random part 42 and counter 3 it is 100000045, and counter++ runs under LOCK; the
        // small mode hands out 0, 1, 2 and so on.
        synchronized( LOCK ) {
            inst.sock = sock;
            if ( PAIRED_REDIRECTORS_NO_CLASH_USE_SMALL_UIDS ) {
                synchronized( UID_LOCK ) {
                    inst.UID = UID_count++;
                }
            } else {
                inst.UID = System.currentTimeMillis() * 100000 + (long) ( Math.random() * 100000 ) + counter++;
            }
            instances.put(new Long(inst.UID), inst);
        }
        System.out.println("[C-PortRedirector] ("+inst.UID+") creating corresponding socket to "+host+":"+rport+" on remote side");
        // handler for the messages coming back for this instance
        startInstanceMessageHandler(new Long(inst.UID));
        // The handler started just above must exist before this message goes out, because run
        // drops 589825 and 589826 messages whose UID has no handler.
        Message m = new Message(589824);
        m.append(inst.UID);
        m.append(host);
        m.append(rport);

        // Recorded before the write, so a later shutdown of the owning listener covers the
        // connection even if sending the create message throws.
        uids.add( new Long(inst.UID) );
        mw.write(m);
        System.out.println("[C-PortRedirector] ("+inst.UID+") starting socket processing");
        inst.start();
    }
    /**
     * Copies one direction of a direct connection and starts itself in the constructor. When the
     * copy ends or fails it closes both sockets, which makes the opposite piper's stream fail so
     * it closes them too.
     */
    class LocalPiperInstance extends Thread {
        InputStream in;
        OutputStream out;
        Socket[] sockets;
        Socket inSocket;
        public LocalPiperInstance(InputStream in ,OutputStream out,Socket[] sockets, Socket readSocket) {
            this.in = new BufferedInputStream(in);
            this.out = new BufferedOutputStream(out);
            this.sockets = sockets;
            this.inSocket = readSocket;
            this.start();
        }
        public void run() {
            try {
                inSocket.setSoTimeout(50);
                StreamPiper.pipe(in,out,50000,null,true,false,true);
            } catch ( Throwable t ) {
            }
            try {
                sockets[0].close();
            } catch ( Throwable t ){
            }
            try {
                sockets[1].close();
            } catch ( Throwable t ){
            }
        }
    }
    /**
     * One tunnelled connection on either side: its thread reads the socket and sends 589825 data
     * messages tagged with UID, while write is called from the connection's handler thread to
     * deliver data coming back. sock, UID and target are filled in by the creator before start.
     */
    class RedirectInstance extends Thread {
        DataInputStream din;
        ByteArrayOutputStream zout = new ByteArrayOutputStream();
        Socket sock;
        long UID;
        String prefix;
        String target;
        boolean debug=false;
        public RedirectInstance(String prefix, DataInputStream din) {
            this.prefix = prefix;
            this.din = din;
        }
        public void run() {
            try {

                double lastPacket=0;
                System.out.println(prefix+"Processing socket data ("+UID+")");
                byte[] buf = new byte[BUFSIZE];
                int n=0;
                InfiniteLoop il = new InfiniteLoop();
                // n starts at 0 so the loop reads at least once and stops after read returns -1;
                // each read count is added to totalSentBefore.
                while ( n != -1 ) {
                    il.LOOP();
                    n = din.read(buf);
                    lastPacket = n;
                    synchronized( totalSent_LOCK ) {
                        totalSentBefore+=n;
                    }
                    if ( n > 0 ) {
                        Message m;
                        // Compression runs first and is kept only when it shrinks the data, then
                        // encryption covers whichever bytes are current. E.g. 4096 text bytes
                        // gzipped to 900 give filters 1, or 3 when secure; data that grows under
                        // gzip goes raw with filters 0, or encrypted raw with filters 2.
                        if ( compress || secure ) {
                            m = new Message(589825);
                            m.append(UID);
                            int filters = 0;
                            byte[] tmp=null;
                            if ( compress ) {
                                // zout is reset per chunk, so each message carries a complete gzip
                                // stream that handleMessage decompresses on its own.
                                zout.reset();
                                GZIPOutputStream gz = new GZIPOutputStream( zout );
                                gz.write(buf,0,n);
                                gz.finish();
                                gz.close();
                                if ( zout.size() < n ) {
                                    // only use the compressed data when it is smaller
                                    filters |= COMPRESSION;
                                    tmp = zout.toByteArray();
                                }
                            }
                            if ( secure ) {
                                filters |= ENCRYPTION;
                                if ( tmp == null) {
                                    tmp = encrypt.encryptSecure(buf,0,n,false);
                                } else {
                                    tmp = encrypt.encryptSecure(tmp,0,tmp.length,false);
                                }
                            }
                            // tmp stays null only when encryption is off and compression did not
                            // help, so the raw buffer is sent with filters 0.
                            if ( tmp == null ){
                                m.append(0);
                                m.appendRef_WARNING_NO_GETS(buf,0,n);
                            } else {
                                m.append(filters);
                                m.append(tmp);
                            }

                        } else {
                            m = new Message(589825);
                            m.append(UID);
                            m.append(0); // no filters
                            m.appendRef_WARNING_NO_GETS(buf,0,n);
                        }
                        // Serialized at once, while buf still holds this chunk; the next read
                        // overwrites buf.
                        byte[] dat = MessageUtils.messageToBytes(m);
                        synchronized( totalSent_LOCK ) {
                            totalSentAfter+=dat.length;
                        }
                        mw.write(dat);
                    }
                                    }
            } catch ( Throwable x ) {
                System.out.println(prefix+"closed, "+x);
            }
            // Cleanup after end of stream or any error: close the socket, send 589826 so the peer
            // closes its twin, and drop the instance from instances.
            try {
                sock.close();
            } catch ( Exception x ) {}
            try {
                Message m = new Message(589826);
                m.append(UID);
                m.append("socket shut down");
                mw.write(m);

            } catch ( Exception x ) {}
            synchronized( LOCK ) {
                try {
                    instances.remove( new Long(UID) );
                } catch ( Exception x  ) {
                }
            }

            System.out.println(prefix+"Socket data processing complete ("+UID+")");
        }
        /**
         * Writes and flushes each incoming chunk immediately; handleMessage calls it on the
         * connection's handler thread.
         */
        public void write(byte[] dat) throws IOException {
            OutputStream out = sock.getOutputStream();

            out.write(dat,0,dat.length);
            out.flush();
                    }
    }
    /**
     * Guards listeners (listener UID to RedirectListener), instances (connection UID to
     * RedirectInstance) and counter; Java monitors are reentrant, so shutdown paths that lock it
     * again while already holding it do not block themselves.
     */
    Object LOCK = new Object();
    Map listeners = new HashMap();
    Map instances = new HashMap();
    long counter=0;

    /**
     * The listener is stored under the caller's UID before starting; binding happens on its own
     * thread, so a port already in use shows only in its log.
     */
    public void addRedirection( int lport, String host, int rport, long UID) {
        RedirectListener listener = new RedirectListener();
        listener.lport = lport;
        listener.rport = rport;
        listener.host = host;
        listener.UID = UID;
        System.out.println("[PortRedirector] asked to redirect "+lport+" to "+host+":"+rport+" ("+UID+")");
        synchronized( LOCK ) {
            listeners.put(new Long(UID),listener);
        }
        listener.start();
    }
    /**
     * Asks the peer to listen on its lport and tunnel back here to host:rport; the peer handles
     * 589827 by calling addRedirection with the same UID, so removeRedirection with that UID here
     * later sends 589828 to stop it.
     */
    public void addRemoteRedirection( int lport, String host, int rport, long UID) {
        Message m = new Message( 589827 );
        m.append(lport);
        m.append(host);
        m.append(rport);
        m.append(UID);
        System.out.println("[PortRedirector] asked to redirect remort port "+lport+" to "+host+":"+rport+" ("+UID+")");
        try {
            mw.write(m);
        } catch ( Exception x ) {
        	x.printStackTrace();
        }
    }

    public void removeRedirection(long UID) {
        removeRedirection(UID,true);
    }
    /**
     * sendRemote is false when the request came from the peer, so the removal is not echoed back.
     * The listener's run then gets an exception from its closed ServerSocket and calls shutdown,
     * which also closes the connections it accepted.
     */
    private void removeRedirection(long UID,boolean sendRemote) {

        RedirectListener list;
        synchronized( LOCK  ) {
            list = (RedirectListener) listeners.remove( new Long(UID) );
        }
        if ( list != null ) {
            list.die = true;
            try {
                list.ssock.close();
            } catch ( IOException x ) {
            	x.printStackTrace();
            }
        }
        try {
            if ( sendRemote ) {
                Message m = new Message( 589828 );
                m.append( new Long(UID) );
                mw.write(m);
            }
        } catch ( Throwable t ) {

        }
    }
    public void removeAllRedirection() {
        removeAllRedirection(true);
    }
    /**
     * Each listener is shut down while LOCK is held, including its connections and their 589826
     * notices; 589829 then asks the peer to do the same without replying.
     */
    private void removeAllRedirection(boolean sendRemote) {
        synchronized( LOCK  ) {
            Object[] keys = listeners.keySet().toArray();
            for ( int i = 0 ; i < keys.length ; i++ ) {
                RedirectListener list = (RedirectListener) listeners.remove( keys[i] );
                list.shutdown();
            }
        }
        try {
            if ( sendRemote ) {
                Message m = new Message( 589829 );
                mw.write(m);
            }
        } catch ( Throwable t ) {

        }
    }
    /**
     * Runs one message on the calling thread, which is the reader for control messages and an
     * InstanceMessageHandler for 589824, 589825 and 589826. Returns false only for 589832; every
     * other type, including unknown ones, returns true.
     */
    public boolean handleMessage(Message m ) {
        int type = m.getType();
        if ( type == 589825 ) {

            // redirected socket data

            long instanceUID = ((Long) m.get(0)).longValue();
            int filters = ((Integer) m.get(1)).intValue();
            byte[] data = ((byte[]) m.get(2));



            // deal with encryption
            if ( (filters & ENCRYPTION) != 0 ) {
                // Decrypts before decompressing, the reverse of the sender's order;
                // totalRecvBefore is counted after decryption.
                data = decrypt.decryptSecure(data, 0, false);
            }
            synchronized( totalRecv_LOCK ) {
                totalRecvBefore+=data.length;
            }
            if ( (filters & COMPRESSION) != 0 ) {
                // On a gzip failure the details are printed and the still-compressed bytes are
                // written to the socket unchanged.
                try {
                    GZIPInputStream gz = new GZIPInputStream( new ByteArrayInputStream( data ) );
                    data = DataUtils.readAll( gz );
                } catch ( IOException x ) {
                    x.printStackTrace();
                    System.out.println("GZIP ERROR msg = "+m);
                    System.out.println("GZIP ERROR decrypt? = "+((filters & ENCRYPTION) != 0));
                    System.out.println("GZIP ERROR data len = "+data.length);
                    System.out.println("GZIP ERROR filters = "+filters);
                    System.out.println("GZIP ERROR filters hex = "+Integer.toHexString(filters));
                }
            }
            synchronized( totalRecv_LOCK ) {
                totalRecvAfter+=data.length;
            }

            RedirectInstance inst;
            synchronized( LOCK ) {
                inst = (RedirectInstance) instances.get(new Long(instanceUID));
            }
            // For an unknown UID inst is null, so write and then sock.close throw, and the peer
            // receives 589826 with the exception text, closing its side.
            try {
                inst.write(data);
            } catch ( Throwable x ) {
                try {
                    inst.sock.close();
                } catch ( Exception  xx ) {

                }
                Message mres = new Message(589826);

                mres.append(instanceUID);
                mres.append( "" + x );
                try {
                    mw.write( mres );
                } catch ( IOException xx ) {
                    xx.printStackTrace();
                }

            }
        } else if ( type == 589827 ) {
            // remote side asks for a listening port here
            int lport = ((Integer) m.get(0)).intValue();
            String host = (String) m.get(1);
            int rport = ((Integer) m.get(2)).intValue();
            long instanceUID = ((Long) m.get(3)).longValue();
            addRedirection( lport, host, rport,instanceUID );
        } else if ( type == 589832 ) {
            // shutdown
            return false;

        } else if ( type == 589828 ) {
            // Removes a listener the peer asked to drop, without sending 589828 back.
            long listenerUID = ((Long) m.get(0)).longValue();
            removeRedirection(listenerUID,false);

        } else if ( type == 589829 ) {
            removeAllRedirection(false);

        } else if ( type == 589830 ) {
            // These two flags set only this side's outgoing processing; incoming data is always
            // decoded by the filters field it carries.
            boolean b = ((Boolean) m.get(0)).booleanValue();
            compress = b;
            if ( compress ) {
                System.out.println("[S-PortRedirector] asked to compress all outgoing data");
            } else {
                System.out.println("[S-PortRedirector] asked to not compress all outgoing data");
            }

        } else if ( type == 589831 ) {
            boolean b = ((Boolean) m.get(0)).booleanValue();
            secure = b;
            if ( secure ) {
                System.out.println("[S-PortRedirector] asked to encrypt all outgoing data");
            } else {
                System.out.println("[S-PortRedirector] asked to not encrypt all outgoing data");
            }

        } else if ( type == 589824 ) {
            // differs from above create-- once created, listeners don't accept on this instance
            // created from remote side trying to create
            long instanceUID = ((Long) m.get(0)).longValue();
            // A null host means localhost. The connect runs on this UID's handler thread, so a
            // slow connect delays only this connection; any failure is reported back with 589826
            // so the peer closes the client socket.
            String host = (String) m.get(1);
            int port = ((Integer) m.get(2)).intValue();
            System.out.println("[S-PortRedirector] asked to create redirected remote socket to "+host+":"+port);

            try {
                if ( host == null ) host = "localhost";
                Socket sock = new Socket(host,port);
                RedirectInstance tsock = new RedirectInstance("[S-PortRedirector-"+instanceUID+"] ",new DataInputStream(
                        new BufferedInputStream( sock.getInputStream() ) ) );
                // UID and socket are set before the instance is registered and started, so the
                // next data message for this UID, handled later on the same thread, finds a socket
                // to write to.
                tsock.UID = instanceUID;
                tsock.sock = sock;
                synchronized( LOCK  ) {
                    instances.put(new Long(instanceUID),tsock);
                }
                System.out.println("[S-PortRedirector] starting processing redirected socket ("+instanceUID+")");

                tsock.start();
            } catch ( Exception x ) {
                x.printStackTrace();
                Message mres = new Message(589826);
                mres.append(instanceUID);
                mres.append( "" + x );
                try {
                    mw.write( mres );
                } catch ( IOException xx ) {
                    xx.printStackTrace();
                }
            }
        } else if ( type == 589826 ) {
            // destroy the socket immediately
            // differs from above close, which lets existing connections continue
            long instanceUID = ((Long) m.get(0)).longValue();
            // Removes and closes the instance, then closes its handler; when the instance is
            // already gone only the handler is closed. Closing the socket makes the instance's
            // reader fail, which sends its own 589826 to the peer.
            String err = (String) m.get(1);

            RedirectInstance inst;
            synchronized( LOCK ) {
                inst = (RedirectInstance) instances.remove(new Long(instanceUID));

            }
            if ( inst == null ) {
                // nothing to close ...
                System.out.println("[PortRedirector] ("+instanceUID+") Unable to close missing instance "+instanceUID);

            } else {
                System.out.println("[PortRedirector] ("+inst.UID+") Told to close redirected socket because alternate died: "+err);

                System.out.println("[PortRedirector] ("+inst.UID+") Closing redirected socket in 3...");
                try {
                    if ( inst.sock != null ) {
                        inst.sock.close();
                    }
                } catch ( Exception x ) {
                    System.out.println("[PortRedirector] closed, "+x);

                }

            }
            closeInstanceHandler(new Long(instanceUID) );
        }
        return true;
    }


}
