package com.syrorio.nodelink.tcp;

/**
 * Gives the user name and password ({user, password}) for an HTTP proxy that asks for Basic authentication
 * before it connects to host:port.
 */
public interface SslProxyAuthProvider {

	String[] getBasicCredentials(String host, int port) throws Exception;
}
