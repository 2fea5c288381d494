package com.syrorio.nodelink.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named cache that keeps at most maxSize entries, dropping the least recently used one when full.
 */
public class Cache {

	private final String name;
	private final Map<Object, Object> map;

	public Cache(String name, final int maxSize) {
		this.name = name;
		this.map = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
				return size() > maxSize;
			}
		};
	}

	public synchronized void addToCache(Object key, Object value) {
		map.put(key, value);
	}

	public synchronized Object getFromCache(Object key) {
		return map.get(key);
	}

	public synchronized Object[] getAllCacheObjects() {
		return map.values().toArray();
	}

	public String toString() {
		return "Cache " + name;
	}
}
