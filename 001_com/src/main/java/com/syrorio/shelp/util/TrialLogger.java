package com.syrorio.shelp.util;

import com.syrorio.shelp.proxy.LicenseConfig;

import java.io.FileOutputStream;
import java.util.Date;

/**
 * While the server runs without a full licence (unlicensed or on a trial), notes what it is used
 * for in trial.log, beside server.log.
 */
public class TrialLogger {

	public static String LOG_FILE = "trial.log";

	public static boolean isTrial() {
		return !LicenseConfig.get().isLicensed();
	}

	public static synchronized void logTrialAction(String action) {
		if (!isTrial()) return;
		String line = new Date() + ": " + action + "\n";
		System.out.print("[TrialLogger] " + line);
		try {
			FileOutputStream fout = new FileOutputStream(LOG_FILE, true);
			try {
				fout.write(line.getBytes("UTF-8"));
			} finally {
				fout.close();
			}
		} catch (Exception x) {
			System.out.println("[TrialLogger] Unable to write " + LOG_FILE + " (" + x + ")");
		}
	}
}
