package com.brivabex.analyticslib.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 内容摘要：时间格式化
 */
public class TimeUtil {

	/** Formats a time in milliseconds as "yyyy-MM-dd HH:mm:ss" in the device's time zone. */
	public static String formatTime(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
	}
}
