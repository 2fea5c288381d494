package com.brivabex.analyticslib.report;

import android.content.Context;
import android.util.Log;

import com.brivabex.analyticslib.model.ApiRequest;
import com.brivabex.analyticslib.util.RecordStore;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 内容摘要：上报已保存的数据。Each report takes the records of one kind stored when it is asked for
 * and still stored when its turn comes, sends them under "data" in the signed ApiRequest JSON, and
 * removes them once the server accepted them. Requests go out one after another on a background
 * thread, in the order they were asked for.
 */
public class Reporter {

	private static final String TAG = "Reporter";

	private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "analyticslib-report");
		thread.setDaemon(true);
		return thread;
	});

	public static void reportActivitySession(Context context) {
		report(context, RecordStore.ACTIVITY);
	}

	public static void reportPageSession(Context context) {
		report(context, RecordStore.PAGE);
	}

	public static void reportEvents(Context context) {
		report(context, RecordStore.EVENT);
	}

	public static void reportCountEvents(Context context) {
		report(context, RecordStore.COUNT_EVENT);
	}

	/** Sends the records of one kind stored up to now, if there are any. */
	private static void report(Context context, final String kind) {
		final Context app = context.getApplicationContext();
		final List<String> records = RecordStore.loadRecords(app, kind);
		if (records.isEmpty()) {
			return;
		}
		submit(() -> {
			// a report of this kind queued earlier may have sent and removed some of them meanwhile
			List<String> stored = RecordStore.loadRecords(app, kind);
			records.removeIf(record -> !stored.remove(record));
			if (records.isEmpty()) {
				return;
			}
			ApiRequest request = new ApiRequest();
			if (RecordStore.ACTIVITY.equals(kind)) {
				request.reportNormalOperation(app);
			} else if (RecordStore.PAGE.equals(kind)) {
				request.reportPageView(app);
			} else if (RecordStore.EVENT.equals(kind)) {
				request.reportCalculateEvent(app);
			} else {
				request.reportCountEvent(app);
			}
			JSONArray data = new JSONArray();
			for (String record : records) {
				data.put(new JSONObject(record));
			}
			if (send(request, data)) {
				RecordStore.removeRecords(app, kind, records);
			}
		});
	}

	/** Sends a filled request with its data; false if the server did not accept it. */
	static boolean send(ApiRequest request, Object data) throws Exception {
		JSONObject body = request.toJson();
		if (data != null) {
			body.put("data", data);
		}
		return HttpSender.post(body);
	}

	static void submit(final Task task) {
		QUEUE.execute(() -> {
			try {
				task.run();
			} catch (Exception e) {
				Log.w(TAG, "report failed, data kept", e);
			}
		});
	}

	interface Task {
		void run() throws Exception;
	}
}
