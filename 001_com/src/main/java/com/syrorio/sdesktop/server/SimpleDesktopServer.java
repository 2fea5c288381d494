package com.syrorio.sdesktop.server;

/**
 * How the shared side reaches its technicians: set by the programs that start it.
 */
public class SimpleDesktopServer
{
	/** The shared side only calls out and never listens for technicians. */
	public static boolean callback_only = false;
	/** Calls go through the proxy server (the relay), not straight to a technician. */
	public static boolean callback_via_proxy_server = false;
}
