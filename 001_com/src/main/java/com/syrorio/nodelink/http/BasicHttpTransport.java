package com.syrorio.nodelink.http;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Robustness;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.http.extend.HttpRequestPoster;
import com.syrorio.nodelink.http.extend.HttpRequestProcessor;
import com.syrorio.nodelink.utils.Cache;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.nodelink.utils.SslToTcp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This is an HTTP transport for Node Link.
 *
 * Client nodes queue outgoing packets and pusher threads send them in batches with HTTP POST requests. Puller
 * threads make requests that ask the server to wait for packets queued for this node and return them in the
 * response. On the server side, incoming packets are processed (or forwarded) and packets queued for the
 * requesting node are sent back as the response body.
 */

public class BasicHttpTransport implements Transport, HttpRequestProcessor {
    static boolean DEBUG = false;
    static boolean VERBOSE = false;

    /**
     * The number of poller threads that PUSH queued packets to the remote endpoint
     */
    public static int PUSHER_COUNT = 1;


    /**
     * The number of poller threads that PULL packets from the remote endpoint -- pulling is often blocked
     */
    public static int PULLER_COUNT = 1;


    public BasicHttpTransport(Node mynode) {
        this.mynode = mynode;
    }

    boolean dead = false;

    /**
     * Marker endpoint for packets that arrive through the server side of this transport
     */
    HttpEndpoint server;

    Node mynode;
    Node alsoFetch;


    Object pollers_LOCK = new Object();
    HashMap pollers = new HashMap();  // we keep one array of polling threads per endpoint
    Object passes_LOCK = new Object();
    HashMap passes = new HashMap();


    InetAddress from;


    long MAX_BUF = 400000;



    public String getHumanReadableTransportIdentifierFor(Node n) throws Exception {
        InetAddress addr = (InetAddress) fromAddresses.getFromCache(n.toString());
        if(addr == null) return "127.0.0.1";
        return addr.getHostAddress();
    }



    private NotifiableList getNotifiableList(Node n, boolean autocreate) {
        return getNotifiableList(n.toString(), autocreate);
    }

    private NotifiableList getNotifiableList(String n, boolean autocreate) {
        synchronized (passes_LOCK) {
            NotifiableList list = (NotifiableList) passes.get(n);
            if (list == null && autocreate) {
                list = new NotifiableList();
                passes.put(n, list);
            }

            return list;
        }
    }

    private void setNotifiableList(String n, NotifiableList newList) {
        synchronized (passes_LOCK) {
            passes.put(n, newList);
        }
    }

    public void ensureAcceptingOn(Endpoint ee) throws Exception {
        HttpEndpoint e = (HttpEndpoint) ee;
        server = new HttpEndpoint(new URL("http://SERVER/"));

        if(Robustness.ALL_HTTP_BINDS_FAIL) {
            throw new Exception("Robustness forcing all HTTP binds (server creates) to fail");
        }

        e.factory.redirectUrlRequests(e.url, this);
    }


    public void sendPacketTo(Node target, Endpoint ep, byte[] data, boolean weDontCareWhenItIsReceived) throws Exception {

        sendPacketTo(mynode, target, ep, data, weDontCareWhenItIsReceived);
    }


    public void sendPacketTo(Node sentFrom, Node target, Endpoint ep, byte[] data, boolean weDontCareWhenItIsReceived) throws Exception {
        if (dropAll) return;

        if(ep != server) {
            /*
             * I'm a client... queue the packet for the pusher threads, waiting while the buffer is full
             */
            while (true) {
                if (dead) return;
                synchronized (bout_LOCK) {
                    if (boutsize > MAX_BUF) {
                        bout_LOCK.wait(1000);
                    } else {
                        bouts.add(new Object[] {ep.toString(), data});
                        boutsize += data.length;
                        break;
                    }
                }
            }

            HttpEndpoint e = (HttpEndpoint) ep;
            synchronized (pollers_LOCK) {
                Poller[] poller = (Poller[]) pollers.get(e.toString());
                if (poller == null && !dead) {
                    poller = new Poller[PUSHER_COUNT+PULLER_COUNT];
                    for (int ct=0;ct<PUSHER_COUNT;ct++) {
                        poller[ct] = new Poller(e, target, true);
                        poller[ct].start();
                    }
                    for (int ct=0;ct<PULLER_COUNT;ct++) {
                        poller[PUSHER_COUNT+ct] = new Poller(e, target, false);
                        poller[PUSHER_COUNT+ct].start();
                    }
                    pollers.put(e.toString(), poller);

                }
            }
        } else {
            NotifiableList list = getNotifiableList(target, false);
            if (list != null) {
                while (list.getSize() > MAX_BUF) {
                    try {
                        Thread.sleep(30);
                    } catch (Exception ignored) {
                    }
                }
                list.add(sentFrom, data);
            } else {
                ArrayList datas = new ArrayList();
                datas.add(data);
                HttpEndpoint e = (HttpEndpoint) ep;
                makeHttpRequest(sentFrom, e, datas, target, false);
            }
        }
    }





    private boolean makeHttpRequest(Node sentFrom, HttpEndpoint e, ArrayList outgoings, Node target, boolean awaitIncomingResponse) throws Exception {
        if (DEBUG) System.out.println(System.currentTimeMillis() + ": " + awaitIncomingResponse + " IN>>>");
        if (dead == true) return false;

        /*
         * Request body: sender UID, UID to fetch packets for, packet count, the packets, and whether the
         * server should wait for packets to return.
         */


        HttpRequestPoster poster = e.cfactory.newClient();

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataUtils.writeString(bout, sentFrom.getUID());

        if (alsoFetch == null) DataUtils.writeString(bout, sentFrom.getUID());
        else DataUtils.writeString(bout, alsoFetch.getUID());
        DataUtils.writeInt(bout, outgoings.size());
        for (int i = 0; i < outgoings.size(); i++) {
            DataUtils.writeBytes(bout, (byte[]) outgoings.get(i));
        }
        DataUtils.writeBoolean(bout, awaitIncomingResponse);
        if (!awaitIncomingResponse) {
            System.out.println("DELETEME pushing out " + bout.size());
        }

        try {
            if(Robustness.ALL_HTTP_CONNECTIONS_FAIL) {
                throw new Exception("Robustness forcing all HTTP connects (queries) to fail");
            }

            if (DEBUG) System.out.println(System.currentTimeMillis() + ": " + awaitIncomingResponse + " IN>>> >>>>");
            byte[] ret = poster.doPost(e.url, bout.toByteArray());
            if (DEBUG) System.out.println(System.currentTimeMillis() + ": " + awaitIncomingResponse + " OT<<< <<<<");
            if (DEBUG) System.out.println("Transfer (" + awaitIncomingResponse + ") \t\t" + bout.size() + "\t\t" + ret.length);




            ByteArrayInputStream in = new ByteArrayInputStream(ret);


            long tot = 0L;
            // the count covers node/packet pairs, so each entry advances by two
            int packets = DataUtils.readInt(in);
            for (int i = 0; i < packets; i += 2) {
                String sendingNode = DataUtils.readNStringUTF8(in, 10000);
                mynode.setRemoteNodeAddress(new Node(sendingNode), e, BasicHttpTransport.this);

                byte[] rdat = DataUtils.readNBytes(in, 10000000);
                tot += rdat.length;
                if(!dropAll) {
                    if(areForwarding()) {
                        fwdTransport.sendPacketTo(fwdNode, fwdEndpoint, rdat, false);
                    } else {
                        mynode.processPacket(rdat, target.toString());
                    }
                }
            }
            if (awaitIncomingResponse) {
                System.out.println("DELETEME pulled in " + tot);
            }
            if (DEBUG) System.out.println(System.currentTimeMillis() + ": " + awaitIncomingResponse + " OT<<<");
            try {
                poster.close();
            } catch (Exception xx) {
                xx.printStackTrace();
            }

            if (packets > 0) return true;
            return false;
        } catch (Exception x) {
            try {
                poster.close();
            } catch (Exception xx) {
                xx.printStackTrace();
            }
            throw x;
        }
    }




    Cache fromAddresses = new Cache("HttpTransport", 1000);
    public int getStreamContentLength() {
        return -1;
    }

    public boolean isStreamProcessor() {
        return false;
    }

    public void processHttpRequest(InputStream in, OutputStream out, boolean wasTLSConnection, InetAddress from) throws Exception {
        throw new Exception("Unsupported HTTP processing method");
    }



    public byte[] processHttpRequest(byte[] incoming, boolean wasTLSConnection, InetAddress from) throws Exception {
        if (SslToTcp.ACCEPT_ONLY_SSL_CONNECTIONS == true && wasTLSConnection == false) {
            throw new Exception("Refusing non-SSL session connections");
        }

        if (DEBUG) System.out.println(System.currentTimeMillis() + ": " + "\t\tSERVER >>>");



        ByteArrayInputStream bin = new ByteArrayInputStream(incoming);


        String fromnode = DataUtils.readNString(bin, 100000);
        String fetchnode = DataUtils.readNString(bin, 10000);
        fromAddresses.addToCache(fromnode, from);

        mynode.setRemoteNodeAddress(new Node(fromnode), server, BasicHttpTransport.this);

        NotifiableList nlist = getNotifiableList(fromnode, true);
        setNotifiableList(fetchnode, nlist);

        boolean awaitResponse = false;

        ArrayList dats = new ArrayList();

        for (int packets = DataUtils.readInt(bin), i = 0; i < packets; i++) {
            dats.add(DataUtils.readNBytes(bin, 10000000));
        }


        try {
            awaitResponse = DataUtils.readBoolean(bin);
        } catch (Exception e) {

        }


        if (DEBUG) System.out.println(System.currentTimeMillis() + ": " + "\t\tSERVER RESP >>>");
        if (DEBUG) System.out.println(System.currentTimeMillis() + ": " + "\t\tSERVER RESP <<<");
        for (int i = 0; i < dats.size(); i++) {
            byte[] dat =(byte[])dats.get(i);

            if(!dropAll) {
                if(areForwarding()) {
                    fwdTransport.sendPacketTo(fwdNode, fwdEndpoint, dat, false); // make sure we send this
                } else {
                    mynode.processPacket(dat, fromnode);
                }
            }
        }

        if (DEBUG) System.out.println(System.currentTimeMillis() + ": " + "\t\tSERVER LOOP>>>");

        /*
         * Now send the packets we have back as the output of this
         */
        ArrayList biglist = null;
        if (awaitResponse) {
            synchronized (nlist.getLOCK()) {
                biglist = nlist.getAndClearDataList(awaitResponse ? 2000 : -1);
            }
        } else {
            biglist = new ArrayList();
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataUtils.writeInt(bout, biglist.size());
        for (int i = 0; i < biglist.size(); i += 2) {
            Node node = (Node) biglist.get(i);
            DataUtils.writeStringUTF8(bout, node.getUID());
            byte[] rdat = (byte[]) biglist.get(i+1);
            DataUtils.writeBytes(bout, rdat);
        }

        /*
         * Next, return all of the data as the response body
         */
        return bout.toByteArray();
    }


    Object bout_LOCK = new Object();
    int boutsize = 0;
    ArrayList bouts = new ArrayList();
    class Poller extends Thread {
        HttpEndpoint e;
        Node target;
        Node orig;
        byte[] empty = new byte[0];
        boolean pusher;

        public Poller(HttpEndpoint e, Node target, boolean pusher) {
            setName("HttpTransport$Poller");
            this.e = e;
            this.target = target;
            this.orig = target;
            this.pusher = pusher;
            setPriority(Thread.MAX_PRIORITY);
            setDaemon(true);
            System.out.println("[HttpTransport] Poller created for " + target + " (" + e + ") (httpT=" + BasicHttpTransport.this.hashCode() + ")");
        }

        public void run() {
            int errors = 0;
            int wasted = 0;
            while (dead == false) {
                try {
                    if (VERBOSE) System.out.println("Poller about to make HTTP request");
                    if (pusher) {
                        ArrayList list = new ArrayList();
                        synchronized (bout_LOCK) {
                            for (int i = 0; i < bouts.size(); i++) {
                                Object[] entry = (Object[]) bouts.get(i);
                                if (e.toString().equals(entry[0])) {
                                    byte[] d = (byte[]) entry[1];
                                    list.add(d);
                                    boutsize -= d.length;
                                    bouts.remove(i--);
                                }
                            }
                            if (list.size() > 0) {
                                bout_LOCK.notifyAll();
                            } else {
                                Thread.sleep(20);
                                continue;
                            }
                        }

                        makeHttpRequest(mynode, e, list, target, false);
                    } else {
                        makeHttpRequest(mynode, e, new ArrayList(), target, true);
                    }

                    errors = 0;
                    if (VERBOSE) System.out.println("Poller OK");
                } catch (Throwable t) {
                    t.printStackTrace();
                    if (VERBOSE) t.printStackTrace();
                    if (errors < 7) errors++;
                    try {
                        if (VERBOSE) System.out.println("Poller sleeping for " + errors + "secs");
                        Thread.sleep(errors * 1000);
                    } catch (Exception xx) {

                    }
                }
            }
        }
    }

    public Object getLockObject() {
        return null;
    }

    public void cleanupAllConnections() throws Exception {
        System.out.println("[HttpTransport] Cleaning up all connections");
        dead = true;

        synchronized (pollers_LOCK) {
            System.out.println("[HttpTransport] Trying to shut down threads");
            Object[] arrays = pollers.values().toArray();
            for (int i = 0; i < arrays.length; i++) {
                Poller[] ppp = (Poller[])arrays[i];
                for (int k=0;k<ppp.length;k++) {
                    ppp[k].join();
                }
                System.out.println("[HttpTransport] Joined " + (1 + i) + " of " + arrays.length);
            }
        }
    }

    public void cleanupAllConnectionsTo(Node targetNode) throws  Exception{
        cleanupAllConnections();
    }

    public void setMyNode(Node mynode, Endpoint internalEndpoint) {
        System.out.println("[HttpTransport] My Node set to " + this.mynode + " from " + mynode);
        this.mynode = mynode;
    }



    public void addFetchTarget(Node node) {
        System.out.println("[HttpTransport] Also fetching packets for node " + node);
        this.alsoFetch = node;
    }

    /*
     * Traffic dropping & forwarding logic
     */
    boolean dropAll = false;
    Transport fwdTransport;
    Node fwdNode;
    Endpoint fwdEndpoint;
    public void dropAllPackets() {
        dropAll = true;
    }
    public void stopDroppingAllPackets() {
        dropAll = false;
    }
    public void swapTargetsWith(Node oldNode, Transport oldTransport, Endpoint oldEndpoint, Node newNode) {

    }
    public void forwardAllPacketsTo(Transport transport, Node n, Endpoint e) throws Exception {
        this.fwdEndpoint = e;
        this.fwdNode = n;
        this.fwdTransport = transport;
    }
    public boolean areForwarding() {
        if(this.fwdTransport != null) return true;
        return false;
    }

    public void copyTransportData(Node oldNode, Node newNode, Endpoint ep) {

    }

}
