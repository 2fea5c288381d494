package com.syrorio.utils;

/**
 * FilteringUtil in Java: holds the whole previous screen in an int array, indexed by screen
 * coordinates, so it stays valid when the grab area moves. A new screen size starts a new array,
 * and then every chunk must be sent.
 */
public class NonNativeFilteringUtil implements FilteringUtil
{
	private NonNativeLogicalArray prevScreenArray;
	private NonNativeLogicalArray screenGrabArray;
	private NonNativeLogicalArray screenChunkArray = new NonNativeLogicalArray();
	private boolean new_image = true;

	public boolean workingOK() { return true; }

	public void releaseMemory()
	{
		prevScreenArray = null;
		screenGrabArray = null;
		new_image = true;
	}

	public void chunksBegin(int scr_w, int scr_h, int grab_x, int grab_y, int grab_w, int grab_h)
	{
		if (prevScreenArray == null || prevScreenArray.getWidth() != scr_w || prevScreenArray.getHeight() != scr_h) {
			prevScreenArray = new NonNativeLogicalArray(scr_w, scr_h, new int[scr_w * scr_h], scr_w, 0);
			new_image = true;
		}
		screenGrabArray = prevScreenArray.getSubArray(grab_x, grab_y, grab_w, grab_h);
	}

	public boolean mustSendAllChunks() { return new_image; }

	public void chunksFinished() { new_image = false; }

	/** Forgets the held pixels too: the chunks are then coded against a black screen, as the viewer starts. */
	public void clearScreen() { prevScreenArray = null; new_image = true; }

	/** Reuses one chunk object, so each call overwrites the array returned by the one before. */
	public LogicalArray getLogicalArrayForChunk(int x, int y, int w, int h)
	{
		return screenGrabArray.getSubArray(x, y, w, h, screenChunkArray);
	}

	public void setLogicalArrayForPreviousChunk(NonNativeLogicalArray array)
	{
		for (int dy = 0; dy < screenChunkArray.getHeight(); dy++)
			array.arraycopyPartialScanline(0, dy, screenChunkArray, 0, dy, screenChunkArray.getWidth());
	}

	/** The whole previous screen. */
	public NonNativeLogicalArray getEntireScreen()
	{
		return prevScreenArray;
	}
}
