package com.syrorio.shelp.util;

import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;

/**
 * The mouse position through AWT, for when no native pointer helper is loaded. Not available
 * without a display.
 */
public class MousePositionUtil {

	private static final MousePositionUtil INSTANCE = new MousePositionUtil();

	public static MousePositionUtil get() {
		return INSTANCE;
	}

	public boolean isAvailable() {
		return !GraphicsEnvironment.isHeadless() && getLocation() != null;
	}

	/** The pointer position on the desktop, or null if it cannot be read. */
	public Point getLocation() {
		try {
			PointerInfo pi = MouseInfo.getPointerInfo();
			return pi == null ? null : pi.getLocation();
		} catch (Throwable t) {
			return null;
		}
	}
}
