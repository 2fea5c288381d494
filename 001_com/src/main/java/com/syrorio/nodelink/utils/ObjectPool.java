package com.syrorio.nodelink.utils;

import java.util.ArrayList;

/**
 * Objects kept for reuse: getFromPool gives one back, or null when none is kept.
 */
public class ObjectPool {

	private final ArrayList<Object> pool = new ArrayList<Object>();

	public synchronized Object getFromPool() {
		return pool.isEmpty() ? null : pool.remove(pool.size() - 1);
	}

	public synchronized void returnToPool(Object o) {
		pool.add(o);
	}
}
