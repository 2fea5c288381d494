package com.syrorio.shelp.util;

import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.NodelinkOutOfBandListener;

import java.io.IOException;

/**
 * Hands on the state of the link beyond the relay: the server sends "LinkDown" / "LinkOK" as
 * out-of-band data when the other party's link to it drops or comes back, and this tells the
 * local status listener, with the given message as the reason.
 */
public class ChainedLinkStatusListener implements NodelinkOutOfBandListener {

	private final NodeLinkStatusListener status;
	private final String downMessage;

	public ChainedLinkStatusListener(NodeLinkStatusListener status, String downMessage) {
		this.status = status;
		this.downMessage = downMessage;
	}

	public void outOfBandData(String key, byte[] data) {
		if ("LinkDown".equals(key)) {
			status.linkDown(null, new IOException(downMessage));
		} else if ("LinkOK".equals(key)) {
			status.linkOK(null);
		}
	}
}
