package com.syrorio.shelp.util;

/**
 * A proxy the user configured, taking precedence over any detected one (null host: none).
 */
public class ProxyOverride {
	public static String PROXY_HOST;
	public static String PROXY_PORT;
	public static String PROXY_USER;
	public static String PROXY_PASS;
}
