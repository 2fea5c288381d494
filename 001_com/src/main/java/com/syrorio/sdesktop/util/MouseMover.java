package com.syrorio.sdesktop.util;

import com.syrorio.utils.NonNativeLogicalArray;
import com.syrorio.utils.ScreenUtil;

import java.io.IOException;

import jwrapper.logging.ProcessResult;

/**
 * Stand-in for the elevated helper process that, on Windows, moves the mouse, grabs the screen
 * and installs the remote access service where the session's own process may not (UAC prompts,
 * the secure desktop). That helper executable is not available, so no helper ever runs: none is
 * required or running, starting one fails, and callers take their Robot and non-elevated paths.
 */
public class MouseMover implements ScreenUtil
{
	private static MouseMover instance = null;
	private static String[] paths;

	private MouseMover() {
	}

	/** @return the running helper, or null when there is none */
	public static MouseMover getStaticMouseMover() {
		return instance;
	}

	public static boolean mouseMoverRequired() {
		return false;
	}

	/** Keeps the class path to start a helper with later. */
	public static void setPathsForFutureUse(String[] classPath) {
		paths = classPath;
	}

	public static MouseMover getInstance(String[] classPath, boolean wait, boolean elevated) throws IOException {
		paths = classPath;
		throw new IOException("No mouse mover helper on this platform");
	}

	public static void forceNewElevatedInstanceWithCredentials(String user, String password) throws IOException {
		throw new IOException("No mouse mover helper on this platform");
	}

	public static ProcessResult installSGServiceWithoutMouseMover(String url, byte[] config, boolean wait, String proxyHost, int proxyPort, String proxyUser, String proxyPass, boolean elevate) {
		return unsupported("Installing the remote access service");
	}

	public ProcessResult installSGService(String url, byte[] config, String proxyHost, int proxyPort, String proxyUser, String proxyPass, boolean elevate) {
		return unsupported("Installing the remote access service");
	}

	private static ProcessResult unsupported(String what) {
		ProcessResult res = new ProcessResult();
		res.source = "MouseMover";
		res.code = ProcessResult.ERROR;
		res.time = System.currentTimeMillis();
		res.logErrors.append(what).append(" needs the mouse mover helper, which this platform lacks");
		return res;
	}

	public boolean updateGrabArea(int x, int y, int w, int h) {
		return false;
	}

	public NonNativeLogicalArray fetchArray(int x, int y, int w, int h) throws IOException {
		throw new IOException("No mouse mover helper on this platform");
	}
}
