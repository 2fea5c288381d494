package com.brivabex.analyticslib.config;

/**
 * 内容摘要：统计配置。appkey and channel are cached here after ApiRequest reads them from the host
 * app's manifest meta-data (ANALYTICS_APPKEY, ANALYTICS_CHANNEL). The report server's base URL is a
 * setting of the host app, for example "http://127.0.0.1:8080"; with none set, records stay stored.
 */
public class AnalyticsConfig {

	private static boolean autoAnalyticsPage = false;
	private static int interval = 30000;
	private static String appkey;
	private static String channelid;
	private static String serverUrl;

	public static boolean isAutoAnalyticsPage() {
		return autoAnalyticsPage;
	}

	/** With auto page on, onResume/onPause also start/end a page named by the activity's class. */
	public static void setAutoAnalyticsPage(boolean auto) {
		autoAnalyticsPage = auto;
	}

	/** session的连续时间窗口,毫秒 */
	public static int getInterval() {
		return interval;
	}

	public static void setInterval(int millis) {
		interval = millis;
	}

	public static String getAppkey() {
		return appkey;
	}

	public static void setAppkey(String key) {
		appkey = key;
	}

	public static String getChannelid() {
		return channelid;
	}

	public static void setChannelid(String id) {
		channelid = id;
	}

	public static String getServerUrl() {
		return serverUrl;
	}

	public static void setServerUrl(String url) {
		serverUrl = url;
	}
}
