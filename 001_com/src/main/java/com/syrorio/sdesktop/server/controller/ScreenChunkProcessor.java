package com.syrorio.sdesktop.server.controller;

import com.syrorio.utils.LogicalArray;
import com.syrorio.utils.NonNativeLogicalArray;
import com.syrorio.utils.ScreenUtil;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;

/**
 * Takes what ScreenChunkGrabber finds in one sweep of the screen: begin, the grab, an optional
 * look at the entire screen, each changed chunk, then end.
 */
public interface ScreenChunkProcessor
{
	public void beginProcessingPixels(GrabSpec spec) throws IOException;

	public void immediatelyBeforeGrab();

	/** @return true when the processor has dealt with a change of the entire screen (a translation) */
	public boolean processEntireScreen(NonNativeLogicalArray filter, ScreenUtil screen, Rectangle valid, Dimension ssize) throws IOException;

	public void processPixels(GrabSpec spec, NonNativeLogicalArray deviceChunkArray, LogicalArray screenChunkArray, int abs_x, int abs_y, boolean immediateSend, boolean sendFromScratch) throws IOException;

	public void endProcessingPixels(GrabSpec spec) throws IOException;
}
