/*
 * Watches registered node links for silence and acts on how long each has gone without incoming
 * data. Past its reconnect timeout a link is killed, past fixed UDP or TCP limits it is marked
 * down, and with recent data a down link is marked OK. A static deadline can pause all checks.
 * Static maps, shared under one lock, record when conversations were last seen or cleared.
 */
package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.IterableWeakReferenceListThread;
import com.syrorio.nodelink.utils.SafeClock;

import java.util.HashMap;

import utils.switches.Switches;

public class QuietManager extends IterableWeakReferenceListThread<NodeLink> {
	private static final int UDP_TIMEOUT = 9000;
	private static final int TCP_UDP_TIMEOUT = 15000;

	private static Object LOCK = new Object();

	private static QuietManager INSTANCE;

	/**
	 * Clock time in ms before which process does nothing, so disableGloballyFor(5000) at clock
	 * 1000 pauses checks until 6000; it is volatile so the polling thread sees updates made from
	 * other threads.
	 */
	private static volatile long disabledUntil = 0;
	public static void disableGloballyFor(long ms) {
		System.out.println("QuietManager disabling for "+ms+"ms");
		disabledUntil = SafeClock.currentTimeMillis() + ms;
	}
	private static boolean amDisabled() {
		if (SafeClock.currentTimeMillis() < disabledUntil)
			return true;
		else
			return false;
	}

	/**
	 * Keyed by the conversation's toString, so conversations with equal strings share one entry;
	 * every access is guarded by LOCK.
	 */
	private static HashMap<String,Long> SEEN = new HashMap<String,Long>();
	private static HashMap<String,Long> CLEARED = new HashMap<String,Long>();

	/**
	 * Marks a conversation as SEEN
	 * @param key
	 */
	public void seen(NodeLinkConversation key) {
		synchronized (LOCK) {
			SEEN.put(key.toString(), SafeClock.currentTimeMillis());

			if (Switches.SH_1468_nlQuietManagerDetectClearBug) {
				if (CLEARED.containsKey(key.toString())) {
					long clearedAt = CLEARED.get(key.toString());
					System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
					System.out.println("QuietManager cleared "+key.toString()+" but then it was SEEN "+(SafeClock.currentTimeMillis() - clearedAt)+"ms LATER!");
					System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
				}
			}
		}
	}

	public long lastSeen(NodeLinkConversation key) {
		Long last;
		synchronized (LOCK) {
			last = SEEN.get(key.toString());
		}
		if (last == null)
			return 0;
		else
			return last;
	}
	public void clearSeen(NodeLinkConversation key) {
		synchronized (LOCK) {
			// With the detect-clear switch on, clearing only records its time and keeps the SEEN
			// entry, so a later seen() for the same key prints how many ms after the clear it
			// came.
			if (Switches.SH_1468_nlQuietManagerDetectClearBug) {
				CLEARED.put(key.toString(), SafeClock.currentTimeMillis());
			}
			else {
				SEEN.remove(key.toString());
			}
		}
	}

	public static QuietManager get() {
		synchronized (LOCK) {
			if (INSTANCE==null)
				INSTANCE = new QuietManager();
		}
		return INSTANCE;
	}

	static int POLL_SLEEP_MS = Switches.SH_1468_nlQuietManagerDetectClearBug ? 50 : 500;

	private QuietManager() {
		super("QuietManager", POLL_SLEEP_MS, 120000);
	}

	public void registerNodeLink(NodeLink nodelink) {
		if (Switches.SH_1468_debugging)
			System.out.println("[SH-1468] Connection "+nodelink+" registered with QuietManager");
		addToList(nodelink);
	}

	public void deregisterNodeLink(NodeLink nodelink) {
		if (Switches.SH_1468_debugging)
			System.out.println("[SH-1468] Connection "+nodelink+" REMOVED from QuietManager");
		removeFromList(nodelink);
	}

	@Override
	protected void process(NodeLink nodelink) {
		if (amDisabled())
			return;

		// Branches are tried in order: a flow-controlled link silent for 10000 ms with a 30000 ms
		// reconnect timeout is marked down by the UDP branch, while a link without flow control at
		// the same silence reaches the last branch until its silence passes 15000 ms.
		long timeSinceLastPacket = nodelink.getTimeSinceIncomingData();
		if (timeSinceLastPacket > nodelink.getReconnectTimeoutMs() && Switches.SH_1468_nlQuietManagerDieOnQuiet) {
			// DIE!
			if (Switches.SH_1468_debugging)
				System.out.println("[SH-1468] QuietManager is terminating "+nodelink);
			// The link is dropped from the watch list before it is killed so later polls skip it,
			// and any failure while killing it is swallowed.
			nodelink.removeFromQuietManager();
			deregisterNodeLink(nodelink);
			// Force kill the nodelink
			try {
				if (nodelink.isAlive() || !Switches.SH_1468_quietManagerNotKillAlreadyDead) {
					System.out.println("QuietManager terminating "+nodelink);
					nodelink.channelDiedDueToQuiet();
				}
			} catch (Throwable e) {}
		} else if (timeSinceLastPacket > UDP_TIMEOUT && nodelink.isUsingFlowControl() && Switches.SH_1468_nlQuietManagerDownOnQuiet) {
			// Mark the UDP link as down
			if (!nodelink.isDown())
				nodelink.linkDown(new QuietException("No UDP packets through for some time"));
		} else if (timeSinceLastPacket > TCP_UDP_TIMEOUT && Switches.SH_1468_nlQuietManagerDownOnQuiet) {
			// Mark the TCP link as down
			if (!nodelink.isDown())
				nodelink.linkDown(new QuietException("No TCP data through for some time"));
		} else {
			// We've had some traffic through recently
			if (Switches.SH_1468_debugging)
				System.out.println("[SH-1468] Connection "+nodelink+" is still alive, last received data "+timeSinceLastPacket+"ms ago");

			if (nodelink.isDown()) {
				nodelink.linkOK();
			}
		}
	}

	long lastDebug = 0;
}
