package com.syrorio.shelp.util;

import utils.ostools.OS;

/**
 * Windows environment variables (USERNAME, WINDIR, ...). Elsewhere there are none of these, and
 * every name reads as "".
 */
public class WEnv {

	public static String getEnv(String name) {
		if (!OS.isWindows()) return "";
		String v = System.getenv(name);
		return v == null ? "" : v;
	}
}
