package com.syrorio.utils;

import java.awt.Dimension;

/**
 * Screen grabbing through the native library. getInstance gives null unless NativeLibraryLoader
 * has loaded it; callers then grab through AWT.
 */
public class NativeScreenUtil implements ScreenUtil
{
	private static NativeScreenUtil instance;

	public static synchronized NativeScreenUtil getInstance()
	{
		if (instance == null && NativeLibraryLoader.isNativeLibraryLoadedOK())
			instance = new NativeScreenUtil();
		return instance;
	}

	/** Shows the application in the macOS Dock; needs the native library. */
	public static void showMacOSXDockApplication()
	{
		if (!NativeLibraryLoader.isNativeLibraryLoadedOK())
			throw new UnsupportedOperationException("Native library not loaded");
		nativeShowMacOSXDockApplication();
	}

	private static native void nativeShowMacOSXDockApplication();

	private int[] pixels = new int[0];
	private int grabWidth;

	private NativeScreenUtil() {}

	public native boolean workingOK();

	public native void useCaptureBLTGrabs(boolean captureBlt);

	private native int[] nativeGetPhysicalScreenSize();

	/** Grabs (x, y, w, h) of the screen into into, row by row; false if the grab failed. */
	private native boolean nativeGrab(int x, int y, int w, int h, int[] into);

	public Dimension getPhysicalScreenSize()
	{
		int[] wh = nativeGetPhysicalScreenSize();
		return new Dimension(wh[0], wh[1]);
	}

	public synchronized boolean updateGrabArea(int x, int y, int w, int h)
	{
		if (pixels.length < w * h) pixels = new int[w * h];
		grabWidth = w;
		return nativeGrab(x, y, w, h, pixels);
	}

	public synchronized NonNativeLogicalArray fetchArray(int x, int y, int w, int h)
	{
		return new NonNativeLogicalArray(w, h, pixels, grabWidth, x, y);
	}
}
