package com.syrorio.shelp.util;

import java.io.File;
import java.io.FileOutputStream;

import utils.ostools.OS;

/**
 * Where the (version 3) SimpleGateway service installs itself, and whether that folder can be
 * written.
 */
public class SimpleGateway {

	public static File getV3InstallLocation() {
		if (OS.isWindows()) {
			String pf = WEnv.getEnv("ProgramFiles");
			return new File(pf.length() > 0 ? pf : "C:\\Program Files", "SimpleGateway");
		}
		if (OS.isMacOS()) return new File("/Applications/SimpleGateway");
		return new File("/opt/SimpleGateway");
	}

	/** Whether a file can be made in the folder (made if absent). */
	public static boolean canWriteToDir(File dir) {
		try {
			dir.mkdirs();
			File test = File.createTempFile("sgwrite", ".tmp", dir);
			new FileOutputStream(test).close();
			return test.delete();
		} catch (Exception x) {
			return false;
		}
	}
}
