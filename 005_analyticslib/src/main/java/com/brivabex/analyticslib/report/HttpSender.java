package com.brivabex.analyticslib.report;

import android.text.TextUtils;
import android.util.Log;

import com.brivabex.analyticslib.config.AnalyticsConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 内容摘要：HTTP上报。POSTs a request body to the server URL set in AnalyticsConfig followed by the
 * body's service and action, for example http://127.0.0.1:8080/http/app/reportpageview.action.
 */
class HttpSender {

	private static final String TAG = "HttpSender";

	/** true when the server answered 2xx; false without a server URL or on any other answer. */
	static boolean post(JSONObject body) throws IOException {
		String base = AnalyticsConfig.getServerUrl();
		if (TextUtils.isEmpty(base)) {
			Log.w(TAG, "no report server URL set, kept for later");
			return false;
		}
		URL url = new URL(base + body.optString("service") + "/" + body.optString("action"));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				Log.w(TAG, url + " answered " + code);
			}
			return code / 100 == 2;
		} finally {
			connection.disconnect();
		}
	}
}
