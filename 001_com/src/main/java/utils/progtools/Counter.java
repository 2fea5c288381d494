package utils.progtools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Adds up a number per key. sortByValue orders the keys by their totals (getSortedKeys gives that order; before
 * any sort, the order the keys came in); toString lists "total key" lines in that order.
 */
public class Counter {

	private final Map<Object, Double> totals = new LinkedHashMap<Object, Double>();
	private ArrayList<Object> order;

	public synchronized void add(String key, double n) {
		Double t = totals.get(key);
		totals.put(key, t == null ? n : t + n);
		order = null;
	}

	public void add(String key, int n) {
		add(key, (double) n);
	}

	public synchronized double get(String key) {
		Double t = totals.get(key);
		return t == null ? 0 : t;
	}

	public synchronized int getInt(Object key) {
		Double t = totals.get(key);
		return t == null ? 0 : t.intValue();
	}

	public synchronized int getInt(String key, int def) {
		Double t = totals.get(key);
		return t == null ? def : t.intValue();
	}

	public synchronized void sortByValue(final boolean ascending) {
		order = new ArrayList<Object>(totals.keySet());
		Collections.sort(order, new Comparator<Object>() {
			public int compare(Object a, Object b) {
				int c = Double.compare(totals.get(a), totals.get(b));
				return ascending ? c : -c;
			}
		});
	}

	public synchronized ArrayList getSortedKeys() {
		return order != null ? new ArrayList<Object>(order) : new ArrayList<Object>(totals.keySet());
	}

	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		for (Object k : getSortedKeys()) sb.append(totals.get(k)).append(' ').append(k).append('\n');
		return sb.toString();
	}
}
