/*
 * Pairs a target Node with a byte array, both stored as given and returned by the getters.
 */
package com.syrorio.nodelink.http;

import com.syrorio.nodelink.Node;

public class DestinedPacket {
    Node target;
    byte[] data;

    public DestinedPacket(Node node, byte[] dat) {
        this.target = node;
        this.data = dat;
    }

    public Node getNode() {
        return target;
    }

    public byte[] getData() {
        return data;
    }
}
