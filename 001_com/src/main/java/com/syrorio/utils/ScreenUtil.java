package com.syrorio.utils;

import java.io.IOException;

/** A source of grabbed screen pixels. */
public interface ScreenUtil
{
	/** Grabs the (x, y, w, h) screen area; false if the grab failed. */
	public boolean updateGrabArea(int x, int y, int w, int h);

	/** The pixels of the (x, y, w, h) block of the grabbed area. */
	public NonNativeLogicalArray fetchArray(int x, int y, int w, int h) throws IOException;
}
