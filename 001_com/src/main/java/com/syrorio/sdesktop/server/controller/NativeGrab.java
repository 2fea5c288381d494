package com.syrorio.sdesktop.server.controller;

import com.syrorio.utils.NativeLibraryLoader;

/**
 * The Windows screen grabber of the native library. getInstance gives null unless
 * NativeLibraryLoader has loaded that library; grabs then take the portable path.
 */
public class NativeGrab
{
	private static NativeGrab instance;

	private NativeGrab() {
	}

	public static synchronized NativeGrab getInstance() {
		if (instance == null && NativeLibraryLoader.isNativeLibraryLoadedOK())
			instance = new NativeGrab();
		return instance;
	}
}
