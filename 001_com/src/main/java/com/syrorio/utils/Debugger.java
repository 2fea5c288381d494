package com.syrorio.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Console logging with levels that the server switches on and off. */
public class Debugger {

	public static boolean PRINT_INFO = true;
	public static boolean PRINT_WARNING = true;
	/** Prints the caller's stack with each warning and error. */
	public static boolean GENERATE_STACKTRACE = false;
	public static boolean SHOW_DEBUG_STUFF = false;

	public static void info(String s) {
		if (PRINT_INFO) System.out.println(s);
	}

	public static void warning(String s) {
		if (PRINT_WARNING) {
			System.out.println("WARNING: " + s);
			if (GENERATE_STACKTRACE) new Throwable("warning raised here").printStackTrace(System.out);
		}
	}

	public static void warning(String s, Exception x) {
		warning(s + ": " + x);
	}

	public static void error(String s) {
		System.err.println("ERROR: " + s);
		if (GENERATE_STACKTRACE) new Throwable("error raised here").printStackTrace();
	}

	public static void error(String s, Exception x) {
		error(s, (Throwable) x);
	}

	public static void error(String s, Throwable t) {
		System.err.println("ERROR: " + s);
		if (t != null) t.printStackTrace();
	}

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
