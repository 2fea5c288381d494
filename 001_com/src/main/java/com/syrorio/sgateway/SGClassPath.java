package com.syrorio.sgateway;

/**
 * The jars on the class path of a (v3) remote access service, as the server lists them for
 * download in its version files and as the v3 installer copies them into the service's lib
 * folder.
 */
public class SGClassPath {

	public static final String[] JARS = { "customer.jar", "liquidlnf.jar" };
}
