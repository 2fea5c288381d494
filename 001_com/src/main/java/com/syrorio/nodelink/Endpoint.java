package com.syrorio.nodelink;

/**
 * An address a Node can be reached at (TCP, UDP, HTTP or in-process). It makes the transport that carries
 * packets to and from it.
 */
public interface Endpoint {

	Transport newTransport(Node node);
}
