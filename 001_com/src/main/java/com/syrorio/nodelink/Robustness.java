package com.syrorio.nodelink;

/**
 * Fault switches for testing the transports' recovery: each one, when set, makes that kind of bind or connection
 * fail. All are off in normal running.
 */
public class Robustness {

	public static boolean ALL_TCP_BINDS_FAIL = false;
	public static boolean ALL_TCP_CONNECTIONS_FAIL = false;
	public static boolean HALF_SSL_TCP_CONNECTIONS_FAIL = false;
	public static boolean ALL_UDP_BINDS_FAIL = false;
	public static boolean ALL_HTTP_BINDS_FAIL = false;
	public static boolean ALL_HTTP_CONNECTIONS_FAIL = false;
	public static boolean BROKEN_UNDERLYING_CONNECTION = false;
}
