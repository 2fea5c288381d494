package utils.progtools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Groups values under keys, keeping the values of each key in the order they were added. get
 * returns null for a key that has nothing.
 */
public class MapOfLists
{
	private final Map<Object, List> map;

	/** threadSafe: all calls may come from several threads at once. */
	public MapOfLists(boolean threadSafe)
	{
		map = threadSafe ? Collections.synchronizedMap(new HashMap<Object, List>()) : new HashMap<Object, List>();
	}

	public void add(Object key, Object value)
	{
		synchronized (map) {
			List list = map.get(key);
			if (list == null) {
				list = new ArrayList();
				map.put(key, list);
			}
			list.add(value);
		}
	}

	public List get(Object key)
	{
		synchronized (map) {
			List list = map.get(key);
			return list == null ? null : new ArrayList(list);
		}
	}

	public Set keySet()
	{
		synchronized (map) {
			return new HashSet<Object>(map.keySet());
		}
	}
}
