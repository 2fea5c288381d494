/*
 * Hands out increasing sequence numbers under a lock, and lets a caller poll every half second
 * until a given number becomes current or the counter moves elsewhere.
 */
package com.syrorio.nodelink.http;

public class LogicalTrack {
	Object LOCK = new Object();
	long logical;

	public long update() {
		long tmp;
		synchronized (LOCK) {
			tmp = logical++;
		}
		return tmp;
	}

	public boolean waitUntilMatchOrChange(String name, long incoming) {
		long prev = logical;
		while (true) {
			synchronized (LOCK) {
				if (incoming == logical) {
					return true;
				}
				if (logical != prev) {
					return false;
				}
				System.out.println(name + " waiting for place (" + incoming + " vs " + logical + ")...");
			}
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
		}
	}
}
