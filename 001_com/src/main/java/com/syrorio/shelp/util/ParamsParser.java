package com.syrorio.shelp.util;

import java.util.HashMap;

/**
 * Parses "key=value,key=value" parameter lists (such as the customer details of an autoconnect
 * parameter). Entries without '=' or with an empty key are skipped.
 */
public class ParamsParser {

	public static HashMap parseParams(String params) {
		HashMap map = new HashMap();
		if (params == null) return map;
		String[] entries = params.split(",");
		for (int i = 0; i < entries.length; i++) {
			int eq = entries[i].indexOf('=');
			if (eq <= 0) continue;
			String key = entries[i].substring(0, eq).trim();
			if (key.length() > 0) map.put(key, entries[i].substring(eq + 1).trim());
		}
		return map;
	}
}
