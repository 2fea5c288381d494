package com.syrorio.shelp.util;

import com.syrorio.nodelink.tcp.SslProxyAuthProvider;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;

/**
 * Proxy credentials asked of the installed java.net.Authenticator (the one the JVM uses for its
 * own HTTP proxy prompts); null when none is installed or it gives none.
 */
public class AuthenticatorSslProxyAuthProvider implements SslProxyAuthProvider {

	public String[] getBasicCredentials(String host, int port) throws Exception {
		InetAddress addr = null;
		try {
			addr = InetAddress.getByName(host);
		} catch (Exception x) {
		}
		PasswordAuthentication pa = Authenticator.requestPasswordAuthentication(host, addr, port, "http",
				"Proxy authentication", "basic", null, Authenticator.RequestorType.PROXY);
		if (pa == null) return null;
		return new String[] {pa.getUserName(), new String(pa.getPassword())};
	}
}
