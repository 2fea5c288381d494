/*
 * Provides an in-memory endpoint known only by a string key; LocalTransport.ensureAcceptingOn
 * registers that key in its static map, and newTransport hands each node a LocalTransport.
 */
package com.syrorio.nodelink.loc;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Transport;

/**
 * A local memory based endpoint
 */
public class LocalEndpoint implements Endpoint {

    static Object LOCK = new Object();
    static long next = 0;

    /**
     * The counter is raised before the key is built, so keys run loc1, loc2 and so on; holding
     * LOCK keeps two threads from getting the same number.
     */
    private static String nextKey() {
        synchronized (LOCK) {
            next++;
            return "loc" + Long.toString(next);
        }
    }

    String key;
    boolean server;

    public LocalEndpoint() {
        this(nextKey());
    }

    public LocalEndpoint(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Transport newTransport(Node node) {
        return new LocalTransport(node);
    }

    public void setIsServerEndpoint(boolean isServer) {
        this.server = isServer;
    }

    @Override
    public String toString() {
        return key;
    }

}
