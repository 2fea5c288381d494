package com.syrorio.nodelink.vis;

/**
 * Told by a link's receiving side when fresh data arrives, when it waits for a resend, and when the link's
 * optimisation starts again, and counts them.
 */
public class NLOptimisationFeed {

	private long freshData;
	private long resendWaits;
	private long resets;

	public synchronized void receivingFreshData() {
		freshData++;
	}

	public synchronized void waitingForResend() {
		resendWaits++;
	}

	public synchronized void resetOptimisation() {
		resets++;
		freshData = 0;
		resendWaits = 0;
	}

}
