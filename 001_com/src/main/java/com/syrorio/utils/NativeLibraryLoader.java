package com.syrorio.utils;

import java.io.File;

/**
 * Loads the JNI helper library for this OS and architecture from a folder (utils_wnative[64].dll,
 * libutils_lnative[64].so, libutils_mnative[64].jnilib). Until one has loaded, every native
 * helper's getInstance gives null and callers take their Java paths.
 */
public class NativeLibraryLoader
{
	private static boolean loadedOK = false;

	public static synchronized boolean isNativeLibraryLoadedOK()
	{
		return loadedOK;
	}

	public static synchronized void loadLibrary(File folder)
	{
		if (loadedOK) return;
		String os = System.getProperty("os.name", "").toLowerCase();
		String bits = System.getProperty("os.arch", "").contains("64") ? "64" : "";
		String name;
		if (os.startsWith("windows")) name = "utils_wnative" + bits + ".dll";
		else if (os.startsWith("mac")) name = "libutils_mnative" + bits + ".jnilib";
		else name = "libutils_lnative" + bits + ".so";

		File lib = new File(folder, name);
		if (!lib.isFile()) {
			System.out.println("[NativeLibraryLoader] " + lib + " not found, native helpers not loaded");
			return;
		}
		try {
			System.load(lib.getAbsolutePath());
			loadedOK = true;
			System.out.println("[NativeLibraryLoader] Loaded " + lib);
		} catch (Throwable t) {
			System.out.println("[NativeLibraryLoader] Unable to load " + lib + " (" + t + ")");
		}
	}
}
