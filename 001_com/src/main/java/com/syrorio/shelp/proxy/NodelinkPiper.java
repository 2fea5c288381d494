package com.syrorio.shelp.proxy;

import com.syrorio.nodelink.NodeLink;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Relays one direction of a session: copies what arrives on one side's stream to the other side's
 * stream on a thread of its own, pushing each block out over the receiving side's link, until the
 * stream ends or fails. The other direction, and the session's teardown, is the concurrency piper's.
 */
public class NodelinkPiper extends Thread {

	private final NodeLink outLink;
	private final InputStream in;
	private final OutputStream out;

	private NodelinkPiper(NodeLink outLink, InputStream in, OutputStream out) {
		super("NodelinkPiper");
		this.outLink = outLink;
		this.in = in;
		this.out = out;
		setDaemon(true);
	}

	public static void pipeAsync(NodeLink outLink, InputStream in, OutputStream out) {
		new NodelinkPiper(outLink, in, out).start();
	}

	public void run() {
		byte[] buf = new byte[50000];
		try {
			int n;
			while ((n = in.read(buf, 0, buf.length)) != -1) {
				if (n == 0) continue;
				out.write(buf, 0, n);
				out.flush();
				// A slow link is not a reason to end the session.
				try { outLink.flushAllBuffers(5000); } catch (Exception x) {}
			}
		} catch (Throwable t) {
		}
	}
}
