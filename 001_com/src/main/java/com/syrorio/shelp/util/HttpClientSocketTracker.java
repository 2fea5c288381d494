package com.syrorio.shelp.util;

import java.lang.reflect.Field;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Tells whether an HTTP request went out on a new TCP connection or on a kept-alive one: the
 * JDK's HTTP connection holds one client object per socket, which keep-alive hands on to the next
 * request. When the client cannot be reached (the JDK's internals are closed to reflection, see
 * README), it answers "reused", so a poller never backs off for want of knowing.
 */
public class HttpClientSocketTracker {

	private final String name;
	private final Map<Object, Boolean> seen = Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());
	private boolean warned = false;

	public HttpClientSocketTracker(String name) {
		this.name = name;
	}

	public boolean checkForNewSocket(URLConnection conn) {
		Object client = getClient(conn);
		if (client == null) return false;
		return seen.put(client, Boolean.TRUE) == null;
	}

	private Object getClient(Object conn) {
		try {
			for (int depth = 0; depth < 3 && conn != null; depth++) {
				Field http = findField(conn.getClass(), "http");
				if (http != null) {
					http.setAccessible(true);
					return http.get(conn);
				}
				// HTTPS connections delegate to an HTTP one
				Field delegate = findField(conn.getClass(), "delegate");
				if (delegate == null) return null;
				delegate.setAccessible(true);
				conn = delegate.get(conn);
			}
		} catch (Throwable t) {
			if (!warned) {
				warned = true;
				System.out.println("[HttpClientSocketTracker] " + name + ": unable to see HTTP sockets (" + t + ")");
			}
		}
		return null;
	}

	private static Field findField(Class c, String name) {
		for (; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException x) {
			}
		}
		return null;
	}
}
