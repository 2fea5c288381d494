package com.syrorio.shelp.util;

import com.syrorio.utils.LogicalArray;

/**
 * 64-bit FNV-1a hash of an area of screen data, taken over each pixel's four bytes row by row.
 * Equal areas hash equally wherever they lie, which lets moved or repeated screen chunks be
 * found.
 */
public class FnvHash2D {

	private static final long OFFSET = 0xcbf29ce484222325L;
	private static final long PRIME = 0x100000001b3L;

	public long hashCached(LogicalArray la) {
		return hashCached(la, 0, 0, la.getWidth(), la.getHeight());
	}

	public long hashCached(LogicalArray la, int x, int y, int w, int h) {
		long hash = OFFSET;
		for (int j = y; j < y + h; j++) {
			for (int i = x; i < x + w; i++) {
				int v = la.getXY(i, j);
				hash = (hash ^ (v & 0xff)) * PRIME;
				hash = (hash ^ ((v >>> 8) & 0xff)) * PRIME;
				hash = (hash ^ ((v >>> 16) & 0xff)) * PRIME;
				hash = (hash ^ (v >>> 24)) * PRIME;
			}
		}
		return hash;
	}
}
