package com.syrorio.sdesktop.server.controller;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

/**
 * Grabs the whole desktop across all screens through AWT, a Robot per screen. Grab coordinates
 * start at (0,0) at the top left of the area all the screens cover; translateX/Y turn them into
 * desktop coordinates and translateReverseX/Y back. Parts of that area no screen shows are black.
 */
public class MultiScreenMapper
{
	private GraphicsDevice[] devices;
	private Robot[] robots;
	private Rectangle[] bounds;
	private Rectangle all;

	public MultiScreenMapper() throws AWTException {
		init();
	}

	private synchronized void init() throws AWTException {
		devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		robots = new Robot[devices.length];
		for (int i = 0; i < devices.length; i++) {
			robots[i] = new Robot(devices[i]);
		}
		readBounds();
	}

	/** Reads the screens' places again, so that a change of resolution or layout is seen. */
	private synchronized void readBounds() {
		Rectangle[] b = new Rectangle[devices.length];
		Rectangle u = null;
		for (int i = 0; i < devices.length; i++) {
			b[i] = devices[i].getDefaultConfiguration().getBounds();
			u = (u == null) ? new Rectangle(b[i]) : u.union(b[i]);
		}
		bounds = b;
		all = (u == null) ? new Rectangle() : u;
	}

	public synchronized Dimension getScreenSize() {
		readBounds();
		return new Dimension(all.width, all.height);
	}

	/**
	 * @param area in grab coordinates
	 * @param reinitialise whether to set the screens and robots up afresh first (after a grab that
	 *            came back blank)
	 * @return the pixels of area, row by row, as ARGB
	 */
	public synchronized int[] getRGBPixels(Rectangle area, boolean reinitialise) {
		if (reinitialise || robots == null) {
			try {
				init();
			} catch (AWTException x) {
				x.printStackTrace();
				return new int[0];
			}
		}
		int[] pixels = new int[Math.max(0, area.width) * Math.max(0, area.height)];
		Rectangle desktopArea = new Rectangle(translateX(area.x), translateY(area.y), area.width, area.height);
		for (int i = 0; i < devices.length; i++) {
			Rectangle part = desktopArea.intersection(bounds[i]);
			if (part.isEmpty()) continue;
			BufferedImage img = robots[i].createScreenCapture(part);
			img.getRGB(0, 0, part.width, part.height, pixels, (part.y - desktopArea.y) * area.width + (part.x - desktopArea.x), area.width);
		}
		return pixels;
	}

	/** @return a point (grab coordinates) that lies on a screen: the top left of the first one */
	public synchronized int[] getValidCoord() {
		if (bounds.length == 0) return new int[2];
		return new int[] { translateReverseX(bounds[0].x), translateReverseY(bounds[0].y) };
	}

	/** @return whether the point (grab coordinates) lies on a screen */
	public synchronized boolean isCoordValid(int x, int y) {
		for (int i = 0; i < bounds.length; i++) {
			if (bounds[i].contains(translateX(x), translateY(y))) return true;
		}
		return false;
	}

	public synchronized int translateX(int x) {
		return x + all.x;
	}

	public synchronized int translateY(int y) {
		return y + all.y;
	}

	public synchronized int translateReverseX(int x) {
		return x - all.x;
	}

	public synchronized int translateReverseY(int y) {
		return y - all.y;
	}

	/** Drops the robots; the next grab sets them up again. */
	public synchronized void temporarilyFreeMemoryAtFutureCost() {
		robots = null;
	}

	public synchronized void cleanUpForShutdown() {
		robots = null;
	}
}
