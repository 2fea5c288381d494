package com.syrorio.nodelink;

/**
 * Told by a Node whether sending a packet through the transport worked.
 */
public interface TransportStatusListener {

	void transportLinkDown(Throwable reason);

	void transportLinkOK();
}
