package com.syrorio.shelp.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import utils.ostools.OS;

/**
 * Reads and writes values of the Windows registry through reg.exe. A value that is absent reads as
 * "". Other systems have no registry: reads give "" and writes do nothing.
 */
public class WReg {

	public static String get(String path, String key, String type) {
		if (!OS.isWindows()) return "";
		try {
			Process p = Runtime.getRuntime().exec(new String[] {"reg", "query", path, "/v", key});
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String ret = "";
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				int t = line.indexOf(type);
				if (t != -1 && line.trim().startsWith(key)) ret = line.substring(t + type.length()).trim();
			}
			p.waitFor();
			return ret;
		} catch (Exception x) {
			System.out.println("[WReg] Unable to read " + path + "\\" + key + " (" + x + ")");
			return "";
		}
	}

	public static void set(String path, String key, String value, String type) {
		run(new String[] {"reg", "add", path, "/v", key, "/t", type, "/d", value, "/f"});
	}

	public static void deleteValue(String path, String key) {
		run(new String[] {"reg", "delete", path, "/v", key, "/f"});
	}

	private static void run(String[] cmd) {
		if (!OS.isWindows()) {
			System.out.println("[WReg] No registry on this system, not changing " + cmd[2] + "\\" + cmd[4]);
			return;
		}
		try {
			Runtime.getRuntime().exec(cmd).waitFor();
		} catch (Exception x) {
			System.out.println("[WReg] Unable to change " + cmd[2] + "\\" + cmd[4] + " (" + x + ")");
		}
	}
}
