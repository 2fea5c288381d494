package com.syrorio.utils;

public class LogicalArrayUtil
{
	/**
	 * Copies the w x h block at (x, y) of la to (toX, toY) in the same array, as a screen scroll or
	 * drag does. Overlapping blocks copy correctly. A block reaching outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void translate(LogicalArray la, int x, int y, int w, int h, int toX, int toY)
	{
		// Copy away from the direction of movement, so no source pixel is overwritten before it is read.
		boolean down = toY > y;
		for (int i = 0; i < h; i++) {
			int dy = down ? h - 1 - i : i;
			if (la instanceof NonNativeLogicalArray) {
				NonNativeLogicalArray nla = (NonNativeLogicalArray) la;
				if (x + w > nla.getWidth() || toX + w > nla.getWidth() || x < 0 || toX < 0)
					throw new ArrayIndexOutOfBoundsException("Translation outside the array width");
				nla.arraycopyPartialScanline(x, y + dy, nla, toX, toY + dy, w);
			} else if (toX > x) {
				for (int dx = w - 1; dx >= 0; dx--)
					la.setXY(toX + dx, toY + dy, la.getXY(x + dx, y + dy));
			} else {
				for (int dx = 0; dx < w; dx++)
					la.setXY(toX + dx, toY + dy, la.getXY(x + dx, y + dy));
			}
		}
	}
}
