package utils.dataservice.gziplist.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Read cache of decompressed chunks keyed by their index element, oldest first.
 */
public class Cache {

	private final LinkedHashMap<Object, Object> entries = new LinkedHashMap<Object, Object>();

	public void addToCache(Object key, Object value) {
		this.entries.put(key, value);
	}

	public Object getFromCache(Object key) {
		return this.entries.get(key);
	}

	/** Removes and returns the oldest entry, or null when empty. */
	public Object removeFirstFromCache() {
		Iterator<Object> it = this.entries.values().iterator();
		if (!it.hasNext())
			return null;
		Object first = it.next();
		it.remove();
		return first;
	}

	public int size() {
		return this.entries.size();
	}
}
