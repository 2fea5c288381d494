package com.syrorio.shelp.tech.hierarchy.model;

import com.syrorio.shelp.proxy.types.MachineName;

import java.util.Comparator;

/**
 * Orders elements by name, ignoring case, then by ID. INSTANCE_WITH_GROUP orders by group path
 * first, so that elements of one group lie next to each other.
 */
public class TreeElementComparator implements Comparator<TreeElement> {

	public static final TreeElementComparator INSTANCE = new TreeElementComparator(false);
	public static final TreeElementComparator INSTANCE_WITH_GROUP = new TreeElementComparator(true);

	private final boolean withGroup;

	private TreeElementComparator(boolean withGroup) {
		this.withGroup = withGroup;
	}

	@Override
	public int compare(TreeElement a, TreeElement b) {
		MachineName na = a.getName();
		MachineName nb = b.getName();
		if (withGroup) {
			int cmp = comparePaths(na == null ? null : na.getGroup(), nb == null ? null : nb.getGroup());
			if (cmp != 0) {
				return cmp;
			}
		}
		int cmp = compareStrings(na == null ? null : na.getName(), nb == null ? null : nb.getName());
		if (cmp != 0) {
			return cmp;
		}
		return compareStrings(a.getID(), b.getID());
	}

	static int comparePaths(String[] a, String[] b) {
		int la = a == null ? 0 : a.length;
		int lb = b == null ? 0 : b.length;
		for (int i = 0; i < la && i < lb; i++) {
			int cmp = compareStrings(a[i], b[i]);
			if (cmp != 0) {
				return cmp;
			}
		}
		return la - lb;
	}

	static int compareStrings(String a, String b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		int cmp = a.compareToIgnoreCase(b);
		return cmp != 0 ? cmp : a.compareTo(b);
	}
}
