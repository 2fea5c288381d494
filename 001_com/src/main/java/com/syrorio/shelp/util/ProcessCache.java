package com.syrorio.shelp.util;

import com.syrorio.utils.LogicalArray;

import utils.progtools.MemoryCache;

/**
 * Caches of screen chunks kept in step on both ends of a session: the customer side remembers the
 * hash of each chunk sent with the id it was sent under, the technician side the chunk's pixels
 * under that id. Both use a cache of the same size and count each chunk at the same size, so they
 * drop the same chunks and a chunk the customer side finds in its cache is still on the
 * technician side. The technician side's large cache is named as if in a forked process; here it
 * is kept in this process.
 */
public class ProcessCache {

	public static int CACHE_SIZE_BYTES = 64 * 1024 * 1024;

	private final MemoryCache cache;

	private ProcessCache(int size) {
		cache = new MemoryCache(size);
	}

	public static MemoryCache getEquivalentCacheCustomerSide() {
		return new MemoryCache(CACHE_SIZE_BYTES);
	}

	public static ProcessCache forkProcessCacheTechnicianSide() {
		return new ProcessCache(CACHE_SIZE_BYTES);
	}

	/** The size a chunk counts for in the caches: its pixels, four bytes each. */
	public static long getStoredChunkSize(LogicalArray la) {
		return (long) la.getWidth() * la.getHeight() * 4;
	}

	/**
	 * A chunk's pixels as stored, the form in which a session recording takes cached chunks
	 * (VideoRecorder.addCachedDataToQueue): a 4-byte header that its reader skips (left 0), then
	 * the pixels row by row, 3 bytes each (red, green, blue).
	 */
	public static byte[] storeLogicalArray(LogicalArray la) {
		int w = la.getWidth(), h = la.getHeight();
		byte[] dat = new byte[4 + w * h * 3];
		int n = 4;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int v = la.getXY(x, y);
				dat[n++] = (byte) (v >>> 16);
				dat[n++] = (byte) (v >>> 8);
				dat[n++] = (byte) v;
			}
		}
		return dat;
	}

	/** Writes stored pixels back (opaque) into a chunk of the same size (a null store throws). */
	public static void loadLogicalArray(byte[] dat, LogicalArray la) {
		int w = la.getWidth(), h = la.getHeight();
		int n = 4;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				la.setXY(x, y, 0xff000000 | ((dat[n] & 0xff) << 16) | ((dat[n + 1] & 0xff) << 8) | (dat[n + 2] & 0xff));
				n += 3;
			}
		}
	}

	public void addToCache(long hash, LogicalArray la) {
		cache.addToCache(Long.valueOf(hash), storeLogicalArray(la), getStoredChunkSize(la));
	}

	public void readFromCache(Long hash, LogicalArray la) {
		loadLogicalArray((byte[]) cache.getFromCache(hash), la);
	}

	public void clear() {
		cache.clear();
	}
}
