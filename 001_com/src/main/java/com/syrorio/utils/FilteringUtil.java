package com.syrorio.utils;

/**
 * Holds what the screen looked like when each chunk was last sent, so the grabber can tell which
 * chunks of a new grab have changed.
 */
public interface FilteringUtil
{
	public boolean workingOK();

	public void releaseMemory();

	/** Called before the chunks of each grab of the (grab_x, grab_y, grab_w, grab_h) area of a scr_w x scr_h screen. */
	public void chunksBegin(int scr_w, int scr_h, int grab_x, int grab_y, int grab_w, int grab_h);

	/** Whether the held screen is unknown, so every chunk of this grab must be sent. */
	public boolean mustSendAllChunks();

	public void chunksFinished();

	/** Forget the held screen, so the next grab sends everything. */
	public void clearScreen();

	/** The held pixels of the chunk at (x, y) of the grab area. */
	public LogicalArray getLogicalArrayForChunk(int x, int y, int w, int h);

	/** Store the pixels just sent for the chunk last asked for. */
	public void setLogicalArrayForPreviousChunk(NonNativeLogicalArray array);
}
