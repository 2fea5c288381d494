package com.syrorio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** Screen frames filtered chunk by chunk as the screen grabber does it, through the non-native filter. */
public class NonNativeFilteringUtilTest
{
	static final int W = 200, H = 130, CHUNK = 64;

	/** Runs one grab through the filter; returns the chunks whose pixels differ from the held screen. */
	static ArrayList<String> filterFrame(FilteringUtil filter, int[] frame)
	{
		ArrayList<String> changed = new ArrayList<String>();
		IntArrayScreenUtil screen = new IntArrayScreenUtil(W, H, frame);
		filter.chunksBegin(W, H, 0, 0, W, H);
		boolean all = filter.mustSendAllChunks();
		for (int cy = 0; cy * CHUNK < H; cy++) {
			for (int cx = 0; cx * CHUNK < W; cx++) {
				NonNativeLogicalArray device = screen.fetchArray(cx * CHUNK, cy * CHUNK, Math.min(CHUNK, W - cx * CHUNK), Math.min(CHUNK, H - cy * CHUNK));
				LogicalArray held = filter.getLogicalArrayForChunk(cx * CHUNK, cy * CHUNK, device.getWidth(), device.getHeight());
				boolean differs = all;
				for (int y = 0; y < device.getHeight() && !differs; y++)
					for (int x = 0; x < device.getWidth() && !differs; x++)
						differs = device.getXY(x, y) != held.getXY(x, y);
				if (differs) {
					changed.add(cx + "," + cy);
					filter.setLogicalArrayForPreviousChunk(device);
				}
			}
		}
		filter.chunksFinished();
		return changed;
	}

	@Test
	public void secondFrameSendsOnlyTheChangedBlock()
	{
		NonNativeFilteringUtil filter = new NonNativeFilteringUtil();
		int[] frame = new int[W * H];
		Arrays.fill(frame, 0xff336699);
		assertEquals(12, filterFrame(filter, frame).size());

		int[] next = frame.clone();
		for (int y = 70; y < 80; y++)
			for (int x = 130; x < 140; x++)
				next[y * W + x] = 0xffffffff;
		assertEquals(Arrays.asList("2,1"), filterFrame(filter, next));
		assertTrue(filterFrame(filter, next).isEmpty());

		// The held screen follows the last frame sent, wherever the grab area lies.
		assertEquals(0xffffffff, filter.getEntireScreen().getXY(135, 75));
		filter.clearScreen();
		assertEquals(12, filterFrame(filter, next).size());
	}

	@Test
	public void translateCopiesOverlappingRowsDown()
	{
		int[] pixels = { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		NonNativeLogicalArray la = new NonNativeLogicalArray(3, 3, pixels, 3, 0);
		LogicalArrayUtil.translate(la, 0, 0, 2, 2, 1, 1);
		assertEquals(Arrays.toString(new int[] { 1, 2, 3, 4, 1, 2, 7, 4, 5 }), Arrays.toString(pixels));
	}
}
