package com.brivabex.analyticslib.util;

import com.brivabex.analyticslib.config.AnalyticsConfig;

import java.util.UUID;

/**
 * 内容摘要：session管理。A session lasts while the gap since its last refresh stays within
 * AnalyticsConfig.getInterval(); a longer gap starts a new session id.
 */
public class SessionUtil {

	private static String sessionId;
	private static long lastTime;

	public static synchronized String getSessionId() {
		long now = System.currentTimeMillis();
		if (sessionId == null || now - lastTime > AnalyticsConfig.getInterval()) {
			sessionId = newSessionId();
			lastTime = now;
		}
		return sessionId;
	}

	/** Marks the session as active at the given time, starting a new one if the gap was too long. */
	public static synchronized void refreshSession(long time) {
		if (sessionId == null || time - lastTime > AnalyticsConfig.getInterval()) {
			sessionId = newSessionId();
		}
		lastTime = time;
	}

	private static String newSessionId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
