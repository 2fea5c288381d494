package com.syrorio.sdesktop.server.controller;

import com.syrorio.utils.LogicalArray;
import com.syrorio.utils.NonNativeLogicalArray;
import com.syrorio.utils.ScreenUtil;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Discards everything a sweep finds (used to fill the grabber's filter without sending).
 */
public class EmptyChunkProcessor implements ScreenChunkProcessor
{
	public void beginProcessingPixels(GrabSpec spec) {
	}

	public void immediatelyBeforeGrab() {
	}

	public boolean processEntireScreen(NonNativeLogicalArray filter, ScreenUtil screen, Rectangle valid, Dimension ssize) {
		return false;
	}

	public void processPixels(GrabSpec spec, NonNativeLogicalArray deviceChunkArray, LogicalArray screenChunkArray, int abs_x, int abs_y, boolean immediateSend, boolean sendFromScratch) {
	}

	public void endProcessingPixels(GrabSpec spec) {
	}
}
