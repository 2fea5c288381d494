package com.syrorio.nodelink.tcp;

import java.util.HashMap;

/**
 * Asks another provider once per host and port, and remembers its answer.
 */
public class CachingSslProxyAuthProvider implements SslProxyAuthProvider {

	private final SslProxyAuthProvider provider;
	private final HashMap<String, String[]> answers = new HashMap<String, String[]>();

	public CachingSslProxyAuthProvider(SslProxyAuthProvider provider) {
		this.provider = provider;
	}

	public synchronized String[] getBasicCredentials(String host, int port) throws Exception {
		String key = host + ":" + port;
		String[] creds = answers.get(key);
		if (creds == null) {
			creds = provider.getBasicCredentials(host, port);
			answers.put(key, creds);
		}
		return creds;
	}
}
