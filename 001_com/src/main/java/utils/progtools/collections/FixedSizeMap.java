package utils.progtools.collections;

import java.util.LinkedHashMap;
import java.util.Map;

// Limits the size of the map by removing the eldest entry
// once the map grows beyond max_capacity.

public class FixedSizeMap<K,V> extends LinkedHashMap<K, V> {
	
	private int max_capacity;

	public FixedSizeMap(int initial_capacity, int max_capacity) {
		// Insertion order. Putting an existing key again does not move it.
		super(initial_capacity, (float)0.75, false); // order based on insertion of elements

		this.max_capacity = max_capacity;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K,V> eldest)
	{
		// Called by LinkedHashMap after each insert. Evicting here keeps at most max_capacity
		// entries.
		if (size() > max_capacity) {
			return true;
		}
		return false;
	}
}
