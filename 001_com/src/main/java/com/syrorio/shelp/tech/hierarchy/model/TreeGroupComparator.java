package com.syrorio.shelp.tech.hierarchy.model;

import java.util.Comparator;

/**
 * Orders groups by name, ignoring case. Groups of the same name are told apart by their metadata
 * (the filter they mirror) and then by their parents, so the order agrees with TreeGroup.equals.
 */
public class TreeGroupComparator implements Comparator<TreeGroup<?>> {

	public static final TreeGroupComparator INSTANCE = new TreeGroupComparator();

	@Override
	public int compare(TreeGroup<?> a, TreeGroup<?> b) {
		if (a == b) {
			return 0;
		}
		if (a == null || b == null) {
			return a == null ? -1 : 1;
		}
		int cmp = TreeElementComparator.compareStrings(a.groupName, b.groupName);
		if (cmp != 0) {
			return cmp;
		}
		cmp = TreeElementComparator.compareStrings(a.metadata, b.metadata);
		if (cmp != 0) {
			return cmp;
		}
		return compare(a.getParent(), b.getParent());
	}
}
