package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.NodeLink;

/**
 * A watchdog for one NodeLink: stopMeIn arms (or re-arms) it to stop the link after a delay, dontStopMe disarms
 * it.
 */
public class NodelinkStopper extends Thread {

	private final NodeLink link;
	private long stopAt = -1;

	public NodelinkStopper(NodeLink link) {
		super("NodelinkStopper");
		this.link = link;
		setDaemon(true);
		start();
	}

	public synchronized void stopMeIn(long ms) {
		stopAt = System.currentTimeMillis() + ms;
		notifyAll();
	}

	public synchronized void dontStopMe() {
		stopAt = -1;
		notifyAll();
	}

	public void run() {
		synchronized (this) {
			try {
				while (true) {
					if (stopAt == -1) {
						wait();
					} else {
						long left = stopAt - System.currentTimeMillis();
						if (left <= 0) break;
						wait(left);
					}
				}
			} catch (InterruptedException e) {
				return;
			}
		}
		link.stop();
	}
}
