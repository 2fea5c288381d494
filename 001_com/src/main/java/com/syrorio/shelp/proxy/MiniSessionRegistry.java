package com.syrorio.shelp.proxy;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Pairs technicians who asked for a mini session (by activity name) with the service that opens
 * it. A wait that no service answers within two minutes is dropped.
 */
public class MiniSessionRegistry
{
	private static final long WAIT_TIMEOUT_MS = 2 * 60 * 1000;

	private final HashMap<String, MiniSessionWait> waiting = new HashMap<String, MiniSessionWait>();
	private final HashMap<String, MiniSessionProxy> sessions = new HashMap<String, MiniSessionProxy>();

	public synchronized void registerWaiting(String activity, MiniSessionWait wait)
	{
		long now = System.currentTimeMillis();
		for (Iterator<MiniSessionWait> it = waiting.values().iterator(); it.hasNext();)
		{
			if (now - it.next().since > WAIT_TIMEOUT_MS) it.remove();
		}
		waiting.put(activity, wait);
	}

	/**
	 * Holds the service's session; returns the technician waiting for it, or null.
	 */
	public synchronized MiniSessionWait addMiniSession(String activity, MiniSessionProxy proxy)
	{
		sessions.put(activity, proxy);
		return waiting.remove(activity);
	}

	public synchronized MiniSessionProxy getMiniSession(String activity)
	{
		return sessions.get(activity);
	}

	synchronized void removeMiniSession(String activity, MiniSessionProxy proxy)
	{
		if (sessions.get(activity) == proxy) sessions.remove(activity);
	}
}
