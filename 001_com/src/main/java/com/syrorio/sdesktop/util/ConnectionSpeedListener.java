package com.syrorio.sdesktop.util;

/**
 * A link status listener that also wants to know when a connection attempt is slow.
 */
public interface ConnectionSpeedListener
{
	public void connectionIsSlow(int port);
}
