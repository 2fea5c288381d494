/*
 * Keeps a counter that only the server JVM advances; other JVMs only read the value, which
 * setGlobalClock can overwrite.
 */
package com.syrorio.shelp.proxy.common;

import com.syrorio.ServerManagement;

public class AlertClock
{
	public Object clock_LOCK = new Object();
	public long globalClock = 1;

	/**
	 * Returns the value before incrementing, e.g. from 1 it returns 1 and leaves 2.
	 */
	public long updateClock()
	{
		if(ServerManagement.IS_SERVER_JVM)
		{
			synchronized(clock_LOCK)
			{
				long tmp = globalClock;
				globalClock++;
				return tmp;
			}
		}
		else
		{
			return globalClock;
		}
	}

	public long getCurrentClock()
	{
		synchronized(clock_LOCK)
		{
			return globalClock;
		}
	}

	public void setGlobalClock(long c)
	{
		this.globalClock = c;
	}

}
