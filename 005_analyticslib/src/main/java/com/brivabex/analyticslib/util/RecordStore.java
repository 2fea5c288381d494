package com.brivabex.analyticslib.util;

import android.content.Context;
import android.util.Log;

import com.brivabex.analyticslib.model.ActivityRecord;
import com.brivabex.analyticslib.model.EventRecord;
import com.brivabex.analyticslib.model.PageRecord;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 内容摘要：本地存储。Each kind of record is kept in its own file in the app's private storage, one
 * JSON object a line, until Reporter has sent it.
 */
public class RecordStore {

	public static final String ACTIVITY = "analytics_activity";
	public static final String PAGE = "analytics_page";
	public static final String EVENT = "analytics_event";
	public static final String COUNT_EVENT = "analytics_count_event";

	private static final String TAG = "RecordStore";

	public static void saveActivityRecord(Context context, ActivityRecord record) {
		append(context, ACTIVITY, record.toJson());
	}

	public static void savePageRecord(Context context, PageRecord record) {
		append(context, PAGE, record.toJson());
	}

	public static void saveEventRecord(Context context, EventRecord record) {
		append(context, EVENT, record.toJson());
	}

	public static void saveCountEventRecord(Context context, EventRecord record) {
		append(context, COUNT_EVENT, record.toJson());
	}

	/** The stored records of one kind as JSON lines, oldest first. */
	public static synchronized List<String> loadRecords(Context context, String kind) {
		try {
			return readLines(context, kind);
		} catch (IOException e) {
			Log.w(TAG, "cannot read " + kind, e);
			return new ArrayList<String>();
		}
	}

	/** Drops the given records, once each, the ones that were sent; records saved since then stay. */
	public static synchronized void removeRecords(Context context, String kind, List<String> sent) {
		try {
			List<String> lines = readLines(context, kind);
			for (String line : sent) {
				lines.remove(line);
			}
			write(context, kind, lines, Context.MODE_PRIVATE);
		} catch (IOException e) {
			Log.w(TAG, "cannot rewrite " + kind, e);
		}
	}

	private static synchronized void append(Context context, String kind, JSONObject record) {
		try {
			List<String> lines = new ArrayList<String>();
			lines.add(record.toString());
			write(context, kind, lines, Context.MODE_APPEND);
		} catch (IOException e) {
			Log.w(TAG, "cannot save to " + kind, e);
		}
	}

	private static List<String> readLines(Context context, String kind) throws IOException {
		List<String> lines = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(context.openFileInput(kind), StandardCharsets.UTF_8))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (!line.isEmpty()) {
					lines.add(line);
				}
			}
		} catch (FileNotFoundException e) {
			// nothing stored yet
		}
		return lines;
	}

	private static void write(Context context, String kind, List<String> lines, int mode) throws IOException {
		try (Writer writer = new OutputStreamWriter(context.openFileOutput(kind, mode), StandardCharsets.UTF_8)) {
			for (String line : lines) {
				writer.write(line);
				writer.write('\n');
			}
		}
	}
}
