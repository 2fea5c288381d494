package utils.progtools;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A named cache of at most maxSize entries that drops the least recently used one when full. Every
 * cache counts its hits and misses; dumpCacheStats prints them for every cache still in use.
 */
public class Cache
{
	private static final Map<Cache, Boolean> ALL = new WeakHashMap<Cache, Boolean>();

	private final String name;
	private final int maxSize;
	private final Map<Object, Object> map;
	private long hits, misses;

	public Cache(String name, final int maxSize)
	{
		this.name = name;
		this.maxSize = maxSize;
		this.map = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
				return size() > maxSize;
			}
		};
		synchronized (ALL) {
			ALL.put(this, Boolean.TRUE);
		}
	}

	public synchronized void addToCache(Object key, Object value)
	{
		map.put(key, value);
	}

	public synchronized Object getFromCache(Object key)
	{
		Object value = map.get(key);
		if (value == null) misses++;
		else hits++;
		return value;
	}

	public synchronized void removeFromCache(Object key)
	{
		map.remove(key);
	}

	public synchronized Object[] getAllCacheObjects()
	{
		return map.values().toArray();
	}

	public synchronized String getStats()
	{
		return "[Cache] " + name + ": " + map.size() + "/" + maxSize + " entries, " + hits + " hits, " + misses + " misses";
	}

	public static void dumpCacheStats()
	{
		Cache[] all;
		synchronized (ALL) {
			all = ALL.keySet().toArray(new Cache[0]);
		}
		for (int i = 0; i < all.length; i++)
			System.out.println(all[i].getStats());
	}
}
