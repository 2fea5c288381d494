/*
 * A FilteringUtil backed by NativeLogicalArray, with every native call tagged by an instance
 * number. chunksBegin must run first: it builds a full-screen array, a grab region inside it and a
 * reusable chunk view. getLogicalArrayForChunk moves that view to each requested rectangle.
 * setLogicalArrayForPreviousChunk copies rows into the view most recently returned.
 */
package com.syrorio.utils;

public class NativeFilteringUtil implements FilteringUtil
{
	private static NativeFilteringUtil nutils;
	/**
	 * The argument is used only by the first successful construction; later calls return the same
	 * object whatever they pass. Returns null while the library is not loaded.
	 */
	public static NativeFilteringUtil getInstance(int zeroTo999) {
		if(NativeLibraryLoader.isNativeLibraryLoadedOK()) {
			if(nutils==null) 
				nutils = new NativeFilteringUtil(zeroTo999);
		}
		return nutils;
	}
	private static Object instances_LOCK = new Object();
	private static int instances = -1;
	/**
	 * Numbers cycle 0..999: the counter starts at -1, so the first call returns 0, and the call
	 * after 999 returns 0 again.
	 */
	public static int WARNING_NEW_NATIVE_ARRAY() {
		synchronized(instances_LOCK) {
			instances++;
			if(instances>=1000) instances = 0;
			return instances;
		}
	}
	
	int MY_INSTANCE = 0;
	
	private NativeFilteringUtil(int instance) {
		MY_INSTANCE = instance;
	}
	
	static boolean tested = false;
	static boolean workingOK = false;
	static Object tested_LOCK = new Object();
	
	/**
	 * The result is cached in static fields, so one probe on a 1x1 array answers for every
	 * instance.
	 */
	public boolean workingOK() {
		synchronized(tested_LOCK) {
			if(tested) return workingOK;
			workingOK = new NativeLogicalArray(MY_INSTANCE, 0, 0, 1, 1, 1).workingOk();
			tested = true;
			return workingOK;
		}
		
	}
	public void releaseMemory() {
		new NativeLogicalArray(MY_INSTANCE, 0, 0, 1, 1, 1).releaseMemory();
	}
	
	/**
	 * Reported by mustSendAllChunks and reset by chunksFinished.
	 */
	boolean new_image = false;
	
	NativeLogicalArray prevScreenArray;
	NativeLogicalArray screenGrabArray;
	NativeLogicalArray screenChunkArray;
	
	public void chunksBegin(int scr_w, int scr_h, int grab_x, int grab_y, int grab_w, int grab_h) {
		// For example, a 1920x1080 screen gives 2,073,600 elements.
		int scr_siz = scr_w*scr_h;

		prevScreenArray = new NativeLogicalArray(MY_INSTANCE, scr_w, scr_h, scr_siz, scr_w, 0);
		screenGrabArray = prevScreenArray.getSubArray(grab_x, grab_y, grab_w, grab_h);
		screenChunkArray = screenGrabArray.getSubArray(0, 0, 0, 0);
	}

	public boolean mustSendAllChunks() { return new_image; }
	public void chunksFinished() { new_image = false; }
	public void clearScreen() { screenGrabArray.blank(); }
	public LogicalArray getLogicalArrayForChunk(int x, int y, int w, int h) {
		screenChunkArray = screenGrabArray.getSubArray(x, y, w, h, screenChunkArray);
		return screenChunkArray;
	}
	/**
	 * Copies the chunk row by row, each row as wide as the chunk, using each array's own offsets.
	 * The source array must therefore be at least as wide and tall as the last chunk.
	 */
	public void setLogicalArrayForPreviousChunk(NonNativeLogicalArray array) {
		int h = screenChunkArray.getHeight();
		for (int dy = 0; dy < h; dy++) {
			int sourceOffset = array.getSourceOffset(0, dy);
			int myOffset = screenChunkArray.getSourceOffset(0, dy);
			screenChunkArray.nativeSetScanline(MY_INSTANCE, array.source, sourceOffset, myOffset, screenChunkArray.getWidth());
		}
	}
}
