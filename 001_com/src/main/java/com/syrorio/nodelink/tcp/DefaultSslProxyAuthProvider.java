package com.syrorio.nodelink.tcp;

/**
 * Proxy credentials given up front.
 */
public class DefaultSslProxyAuthProvider implements SslProxyAuthProvider {

	private final String user;
	private final String password;

	public DefaultSslProxyAuthProvider(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public String[] getBasicCredentials(String host, int port) {
		return new String[] {user, password};
	}
}
