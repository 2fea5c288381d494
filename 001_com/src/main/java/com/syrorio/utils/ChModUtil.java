package com.syrorio.utils;

import java.io.File;

import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;

/** Permission changes that only macOS installs need. */
public class ChModUtil {

	/** Makes the folder tree readable by all users (macOS only). */
	public static void chmodReadForAllMacOnly(File f) {
		if (OS.isMacOS()) RunCommandGetOutput.runCommandGetOutput(new String[] { "chmod", "-R", "a+rX", f.getAbsolutePath() });
	}

	/** Makes the file readable and writable by all users (macOS only). */
	public static void chmodFreeForAllMacOnly(File f) {
		if (OS.isMacOS()) RunCommandGetOutput.runCommandGetOutput(new String[] { "chmod", "a+rw", f.getAbsolutePath() });
	}
}
