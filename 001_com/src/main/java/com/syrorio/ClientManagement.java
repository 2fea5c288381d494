package com.syrorio;

/**
 * Which products this client program serves, as ServerManagement does for the server: the
 * remote-support client (SIMPLEHELP) and the remote-access service (SIMPLEGATEWAY).
 */
public class ClientManagement {
	public static boolean SIMPLEHELP = true;
	public static boolean SIMPLEGATEWAY = true;

	public static boolean isSimpleHelp() {
		return SIMPLEHELP;
	}

	public static boolean isSimpleGateway() {
		return SIMPLEGATEWAY;
	}
}
