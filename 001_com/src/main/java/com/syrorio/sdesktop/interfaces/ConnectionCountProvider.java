package com.syrorio.sdesktop.interfaces;

public interface ConnectionCountProvider
{
	/** @return the number of live technician connections, not counting notIncluding */
	public int getLiveConnectionCount(ServerConnection notIncluding);
}
