package com.syrorio.sdesktop.server.controller;

import java.io.IOException;

import utils.vnc.VNC;

/**
 * Screen capture through a VNC server instead of locally. It needs framebuffer updates from the
 * VNC connection, which utils.vnc.VNC does not offer (it only logs in and reads the screen
 * format): until it does, making one fails, and ScreenChunkGrabber goes on grabbing locally.
 */
public class VNCScreenUtil
{
	private final int width;
	private final int height;
	private final int[] image;

	public VNCScreenUtil(VNC vnc) throws IOException {
		VNC.PixelFormat format = vnc.getCurrentPixelFormat();
		if (format == null) throw new IOException("VNC connection not logged in");
		width = format.getScreenWidth();
		height = format.getScreenHeight();
		image = new int[width * height];
		throw new IOException("VNC framebuffer updates are not available from this VNC client");
	}

	public int getSourceWidth() {
		return width;
	}

	public int getSourceHeight() {
		return height;
	}

	/** Brings the (x, y, w, h) area of the image up to date. */
	public void setGrabRectangle(int x, int y, int w, int h) {
	}

	/** The whole screen, row by row, getSourceWidth() ints a row. */
	public int[] getImageInts() {
		return image;
	}
}
