package com.syrorio.shelp.tech.hierarchy.model.stats;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;

import java.util.ArrayList;

/**
 * Counters of a group. add and remove are called for the group's own elements, descendentsAdded
 * and descendentsRemoved on each ancestor, so descendentElementCount counts every element at or
 * below the group. updateWith takes the changes of an own element, descendentUpdated those of an
 * element further down.
 */
public class DescendentTreeStats<TE extends TreeElement> {

	public int descendentElementCount = 0;

	public void copyFrom(DescendentTreeStats<TE> treeStats) {
		descendentElementCount = treeStats.descendentElementCount;
	}

	public void add(TE element) {
		descendentElementCount++;
	}

	public void remove(TE element) {
		descendentElementCount--;
	}

	public void updateWith(Machine.MachineChanges changes) {
	}

	public void descendentsAdded(ArrayList<TE> added) {
		descendentElementCount += added.size();
	}

	public void descendentsRemoved(ArrayList<TE> removed) {
		descendentElementCount -= removed.size();
	}

	public void descendentUpdated(Machine.MachineChanges changes) {
	}
}
