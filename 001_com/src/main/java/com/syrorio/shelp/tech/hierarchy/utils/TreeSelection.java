package com.syrorio.shelp.tech.hierarchy.utils;

import com.syrorio.shelp.tech.hierarchy.model.TreeElement;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * The elements selected in a contents view, kept per group in the order they were added.
 * Subclasses count what they need of each added element in addMachineToStats.
 */
public abstract class TreeSelection<TG extends TreeGroup<TE>, TE extends TreeElement> implements Iterable<TE> {

	/** The elements selected in one group. */
	public class SelectedGroup {
		public TG group;
		public TE[] elements;

		SelectedGroup(TG group, TE[] elements) {
			this.group = group;
			this.elements = elements;
		}

		/** The first selected element of the group, or null when none is. */
		public TE getFirstMachine() {
			return elements.length > 0 ? elements[0] : null;
		}
	}

	private final ArrayList<SelectedGroup> groups = new ArrayList<SelectedGroup>();
	private int count = 0;

	protected abstract TE[] initElementArray(int size);

	public void addMachines(TG group, TE[] machines) {
		groups.add(new SelectedGroup(group, machines));
		for (TE m : machines) {
			addMachineToStats(m);
		}
	}

	protected void addMachineToStats(TE m) {
		count++;
	}

	protected void removeMachineFromStats(TE m) {
		count--;
	}

	public int getMachineCount() {
		return count;
	}

	/** The first group with a selected element, or null for an empty selection. */
	public SelectedGroup getFirstSelectedGroup() {
		for (SelectedGroup g : groups) {
			if (g.elements.length > 0) {
				return g;
			}
		}
		return null;
	}

	public TE[] getAllElements() {
		ArrayList<TE> all = new ArrayList<TE>();
		for (SelectedGroup g : groups) {
			all.addAll(Arrays.asList(g.elements));
		}
		return all.toArray(initElementArray(0));
	}

	@Override
	public Iterator<TE> iterator() {
		return Arrays.asList(getAllElements()).iterator();
	}
}
