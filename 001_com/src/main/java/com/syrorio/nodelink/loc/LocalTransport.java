/*
 * Delivers packets between nodes in one process by direct method calls. A static map, shared by
 * every instance under LOCK, ties endpoint keys to the node accepting on them. ensureAcceptingOn
 * fills the map, and sendPacketTo looks the target up and calls its processPacket. Before the
 * first delivery to a given node, the sender introduces itself through setRemoteNodeAddress. The
 * connection-management methods do nothing, and forwarding throws.
 */
package com.syrorio.nodelink.loc;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Transport;

import java.util.HashMap;

public class LocalTransport implements Transport {

    static Object LOCK = new Object();
    static HashMap map = new HashMap();
    /**
     * UIDs of nodes this transport has already introduced itself to, so setRemoteNodeAddress runs
     * at most once per target node.
     */
    HashMap seen = new HashMap();
    Node mynode;
    /**
     * When the target is the same node as last time, the seen lookup is skipped entirely.
     */
    Node lastnode = null;
    LocalEndpoint myEP = null;

    public LocalTransport(Node selfnode) {
        this.mynode = selfnode;
    }

    public String getHumanReadableTransportIdentifierFor(Node target) throws Exception {
        return "local";
    }

    public void ensureAcceptingOn(Endpoint ee) throws Exception {
        synchronized (LOCK) {
            LocalEndpoint le = (LocalEndpoint) ee;
            map.put(le.getKey(), mynode);
            le.setIsServerEndpoint(true);
            myEP = le;
        }
    }

    public void sendPacketTo(Node target, Endpoint ep, byte[] data, boolean rarelyVerifyLiveness) throws Exception {
        this.sendPacketTo(mynode, target, ep, data, rarelyVerifyLiveness);
    }

    public void sendPacketTo(Node sentFrom, Node target, Endpoint ep, byte[] data, boolean rarelyVerifyLiveness) throws Exception {
        LocalEndpoint le = (LocalEndpoint) ep;
        // A transport that never accepted gets a fresh loc key mapped to the sender, so the
        // receiver has a key to send back to.
        if (myEP == null) {
            myEP = new LocalEndpoint();
            synchronized (LOCK) {
                map.put(myEP.getKey(), sentFrom);
            }
        }
        Node real;
        synchronized (LOCK) {
            real = (Node) map.get(le.getKey());
        }
        // A missing entry means no transport has called ensureAcceptingOn with this key.
        if (real == null) {
            throw new Exception("no node accepting on local endpoint " + le.getKey());
        }
        if (lastnode != real) {
            if (seen.containsKey(real.getUID()) == false) {
                real.setRemoteNodeAddress(sentFrom, myEP, this);
                seen.put(real.getUID(), real.getUID());
            }
            lastnode = real;
        }
        real.processPacket(data, myEP.getKey());
    }

    public void cleanupAllConnections() throws Exception {
    }

    public void cleanupAllConnectionsTo(Node target) throws Exception {
    }

    public void dropAllPackets() {
    }

    public void stopDroppingAllPackets() {
    }

    public void setMyNode(Node node, Endpoint ep) {
    }

    public void swapTargetsWith(Node myTarget, Transport fromTransport,
            Endpoint fromEndpoint, Node fromTarget) {
    }

    public void forwardAllPacketsTo(Transport transport, Node target, Endpoint ep) throws Exception {
        throw new Exception("not supported");
    }

    public void copyTransportData(Node currentTarget, Node newTarget, Endpoint myEp) {

    }

}
