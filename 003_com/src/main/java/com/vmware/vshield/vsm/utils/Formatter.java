package com.vmware.vshield.vsm.utils;

/**
 * Formats log messages the way SLF4J does: each "{}" in the pattern is replaced, in order, by the
 * text of the next argument. Placeholders without an argument stay as they are; extra arguments
 * are ignored.
 */
public class Formatter {

	private static final String PLACEHOLDER = "{}";

	public static String formatAsLogSFPattern(String pattern, Object... args) {
		if (pattern == null || args == null || args.length == 0) {
			return pattern;
		}

		StringBuilder sb = new StringBuilder(pattern.length() + 16 * args.length);
		int start = 0;
		for (Object arg : args) {
			int found = pattern.indexOf(PLACEHOLDER, start);
			if (found < 0) {
				break;
			}
			sb.append(pattern, start, found).append(arg);
			start = found + PLACEHOLDER.length();
		}
		sb.append(pattern, start, pattern.length());
		return sb.toString();
	}
}
