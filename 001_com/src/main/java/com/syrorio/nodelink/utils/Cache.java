package com.syrorio.nodelink.utils;

/**
 * NodeLink's name for the program's named cache (utils.progtools.Cache): at most maxSize entries, the least
 * recently used dropped first, with hit counts that dumpCacheStats prints.
 */
public class Cache extends utils.progtools.Cache {

	public Cache(String name, int maxSize) {
		super(name, maxSize);
	}
}
