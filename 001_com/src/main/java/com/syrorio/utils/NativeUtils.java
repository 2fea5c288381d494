package com.syrorio.utils;

/**
 * JNI helpers of the native library: keyboard and mouse hooks, pointer and caret position,
 * terminal-services sessions, wallpaper. getInstance gives null unless NativeLibraryLoader has
 * loaded the library, so these calls are reached only where it exists.
 */
public class NativeUtils
{
	public static final int TS_GET_SESSION_FAILED = -1;

	private static NativeUtils instance;

	public static synchronized NativeUtils getInstance()
	{
		if (instance == null && NativeLibraryLoader.isNativeLibraryLoadedOK())
			instance = new NativeUtils();
		return instance;
	}

	private NativeUtils() {}

	public native int getPointerX();

	public native int getPointerY();

	public native int getCaretX();

	public native int getCaretY();

	public native void setUIHasFocus(boolean hasFocus);

	public native void setKeyboardHookEnabled(boolean enabled);

	/** Installs the keyboard hook and runs its message loop on the calling thread. */
	public native void installKeyboardHookAndBlockThread(Object listener);

	public native void installMouseHook();

	public native void uninstallHook();

	public native int getTsMySessionId();

	public native int getTsConsoleSessionId();

	public native String getUsernameForSession(int sessionId);

	public native String getConsoleUserSid();

	public native void pickupWallpaperChange(int style, String path);
}
