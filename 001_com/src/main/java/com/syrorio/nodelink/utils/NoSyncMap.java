package com.syrorio.nodelink.utils;

/**
 * A fixed number of numbered slots: addToFreeIndex puts an object in the lowest free slot and answers its number
 * (-1 when all are taken). It does no locking of its own.
 */
public class NoSyncMap {

	private final Object[] slots;

	public NoSyncMap(int size) {
		slots = new Object[size];
	}

	public int addToFreeIndex(Object o) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == null) {
				slots[i] = o;
				return i;
			}
		}
		return -1;
	}

	public Object get(int i) {
		return i >= 0 && i < slots.length ? slots[i] : null;
	}

	public void delete(int i) {
		if (i >= 0 && i < slots.length) slots[i] = null;
	}
}
