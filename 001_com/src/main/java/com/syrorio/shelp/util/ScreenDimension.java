package com.syrorio.shelp.util;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

/**
 * One screen of the desktop: its bounds in physical pixels (scaled screens are reported by AWT in
 * logical units), its index and its name.
 */
public class ScreenDimension {

	private final Rectangle physical;
	private final int index;
	private final String name;

	public ScreenDimension(int x, int y, int w, int h, int index, String name) {
		this.physical = new Rectangle(x, y, w, h);
		this.index = index;
		this.name = name;
	}

	public Rectangle getPhysicalBounds() {
		return new Rectangle(physical);
	}

	public String toString() {
		return "Screen " + index + " (" + name + ") " + physical.x + "," + physical.y + " " + physical.width + "x" + physical.height;
	}

	/** The screens of this machine; none when there is no display. */
	public static ScreenDimension[] detectScreenDimensions() {
		if (GraphicsEnvironment.isHeadless()) return new ScreenDimension[0];
		GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		ScreenDimension[] ret = new ScreenDimension[devices.length];
		for (int i = 0; i < devices.length; i++) {
			GraphicsConfiguration gc = devices[i].getDefaultConfiguration();
			Rectangle b = gc.getBounds();
			AffineTransform t = gc.getDefaultTransform();
			ret[i] = new ScreenDimension((int) Math.round(b.x * t.getScaleX()), (int) Math.round(b.y * t.getScaleY()),
					(int) Math.round(b.width * t.getScaleX()), (int) Math.round(b.height * t.getScaleY()), i, devices[i].getIDstring());
		}
		return ret;
	}

	/** The size in physical pixels of the area all screens cover; -1 x -1 when there is no display. */
	public static Dimension getPhysicalScreenSize() {
		ScreenDimension[] screens = detectScreenDimensions();
		if (screens.length == 0) return new Dimension(-1, -1);
		Rectangle all = screens[0].getPhysicalBounds();
		for (int i = 1; i < screens.length; i++) all = all.union(screens[i].physical);
		return new Dimension(all.width, all.height);
	}
}
