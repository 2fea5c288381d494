package com.syrorio.shelp.proxy;

/**
 * A technician waiting for a remote access service to open the mini session it was asked for.
 */
public class MiniSessionWait
{
	public String machineID;
	public ProxyServer.TechTransactionListener tech;
	final long since = System.currentTimeMillis();
}
