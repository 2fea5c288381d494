package com.syrorio.shelp.proxy;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The date format of the server's master (e-mailed) log, as the server configuration sets it. */
public class MasterLog {

	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static SimpleDateFormat dateFormat = new SimpleDateFormat(DEFAULT_DATE_FORMAT);

	/** Back to the default format, before the configuration is (re)read. */
	public static synchronized void resetMasterLog() {
		dateFormat = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
	}

	/** Sets the format; returns the time now in it, and throws if the pattern is not valid. */
	public static synchronized String setDateFormat(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		dateFormat = format;
		return format.format(new Date());
	}
}
