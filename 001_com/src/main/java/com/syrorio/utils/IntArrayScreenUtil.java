package com.syrorio.utils;

/**
 * Screen pixels already grabbed into an int array: either just the grab area (w x h), or a larger
 * source image of which the grab area is the (x, y, w, h) part.
 */
public class IntArrayScreenUtil implements ScreenUtil
{
	private final int x, y, w, h, sourceWidth;
	private final int[] pixels;

	public IntArrayScreenUtil(int w, int h, int[] pixels)
	{
		this(0, 0, w, h, w, pixels);
	}

	public IntArrayScreenUtil(int x, int y, int w, int h, int sourceWidth, int[] pixels)
	{
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.sourceWidth = sourceWidth;
		this.pixels = pixels;
	}

	/** The pixels were grabbed when this was made: only that area can be had. */
	public boolean updateGrabArea(int x, int y, int w, int h)
	{
		return x == this.x && y == this.y && w == this.w && h == this.h;
	}

	public NonNativeLogicalArray fetchArray(int fx, int fy, int fw, int fh)
	{
		return new NonNativeLogicalArray(fw, fh, pixels, sourceWidth, x + fx, y + fy);
	}

	/** True if every pixel of the area has one colour, as a failed grab gives. */
	public boolean isBlank()
	{
		if (w <= 0 || h <= 0) return true;
		int first = pixels[y * sourceWidth + x];
		for (int dy = 0; dy < h; dy++) {
			int off = (y + dy) * sourceWidth + x;
			for (int dx = 0; dx < w; dx++)
				if (pixels[off + dx] != first) return false;
		}
		return true;
	}
}
