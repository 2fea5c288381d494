/*
 * Buffers outgoing packets as alternating node and byte-array entries with a running byte total,
 * and lets a consumer drain everything at once. When the buffer is empty, the consumer waits up to
 * a given time, and each add wakes one waiter.
 */
package com.syrorio.nodelink.http;

import com.syrorio.nodelink.Node;

import java.util.ArrayList;

public class NotifiableList {

	public LogicalTrack getOutgoingLogicalTrack() {
		return outgoingtrack;
	}

	public LogicalTrack getIncomingLogicalTrack() {
		return incomingtrack;
	}

	Object LOCK = new Object();
	ArrayList list = new ArrayList();
	long size = 0;
	long logical = 0;

	LogicalTrack outgoingtrack = new LogicalTrack();
	LogicalTrack incomingtrack = new LogicalTrack();

	public Object getLOCK() {
		return LOCK;
	}

	public long getSize() {
		return size;
	}

	public void add(Node node, byte[] data) {
		synchronized (LOCK) {
			list.add(node);
			list.add(data);
			size += data.length;
			LOCK.notify();
		}
	}

	public ArrayList getAndClearDataList(long maxWait) {
		synchronized (LOCK) {
			/*
			 * If there isn't any data, then we wait for some time to see if some
			 * data appears
			 */
			if (list.size() == 0 && maxWait > 0) {
				try {
					LOCK.wait(maxWait);
				} catch (Exception e) {
				}
			}
			if (list.size() == 0) {
				return new ArrayList();
			}
			// Hands the old list to the caller and swaps in a fresh one, so the caller owns the
			// result without further locking.
			ArrayList ret = list;
			list = new ArrayList();
			size = 0;
			return ret;
		}
	}
}
