package com.syrorio.shelp.tech.hierarchy.model;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.hierarchy.model.stats.DescendentTreeStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import utils.swing.simplelist.SimpleList;

/**
 * A group of a hierarchy tree: its name, its parent (null at top level), the elements it holds
 * directly, kept in name order, and the counters of everything below it. Two groups are equal when
 * they have the same name, metadata and parent, so a probe group finds the stored one.
 */
public abstract class TreeGroup<TE extends TreeElement> implements Comparable<TreeGroup<TE>> {

	public String groupName;

	/**
	 * Set on the groups that mirror a filter's matches (the filter's metadata).
	 */
	protected String metadata = null;

	protected DescendentTreeStats<TE> stats = initGroupStats();

	private TreeGroup<TE> parent;

	private final SimpleList<TE> elements = new SimpleList<TE>();
	private final HashMap<String, TE> idToElement = new HashMap<String, TE>();

	protected abstract DescendentTreeStats<TE> initGroupStats();

	protected abstract TE[] initElementArray(int size);

	public TreeGroup<TE> getParent() {
		return parent;
	}

	public void setParent(TreeGroup<TE> parent) {
		this.parent = parent;
	}

	public void appendToMetadata(String data) {
		metadata = metadata == null ? data : metadata + data;
	}

	public String getMetadata() {
		return metadata;
	}

	public DescendentTreeStats<TE> getGroupStats() {
		return stats;
	}

	public SimpleList<TE> getElements() {
		return elements;
	}

	public int getElementCount() {
		return elements.size();
	}

	/**
	 * The number of elements at or below this group.
	 */
	public int getTreeElementDescendents() {
		return stats.descendentElementCount;
	}

	/**
	 * Elements new to the group are inserted in name order; for one it already holds (same ID),
	 * the held instance takes the new state. The group's counters and those of its ancestors follow.
	 */
	public synchronized MachineUpdateResult<TE> appendMachines(TE[] machines) {
		MachineUpdateResult<TE> result = new MachineUpdateResult<TE>();
		elements.startBatch();
		try {
			for (TE machine : machines) {
				TE existing = idToElement.get(machine.getID());
				if (existing == null) {
					int index = Collections.binarySearch(elements, machine, TreeElementComparator.INSTANCE);
					elements.add(index < 0 ? -(index + 1) : index, machine);
					idToElement.put(machine.getID(), machine);
					stats.add(machine);
					result.addedMachines.add(machine);
				} else {
					Machine.MachineChanges changes = existing == machine ? null : existing.copyStateFrom(machine);
					result.updatedMachines.add(existing);
					if (changes != null) {
						stats.updateWith(changes);
						for (TreeGroup<TE> g = parent; g != null; g = g.parent) {
							g.stats.descendentUpdated(changes);
						}
						if (result.updatedMachineChanges == null) {
							result.updatedMachineChanges = changes;
						} else {
							result.updatedMachineChanges.updateWith(changes);
							result.updatedMachineChanges.nameChange |= changes.nameChange;
						}
					}
					if (changes != null && changes.nameChange) {
						elements.remove(existing);
						int index = Collections.binarySearch(elements, existing, TreeElementComparator.INSTANCE);
						elements.add(index < 0 ? -(index + 1) : index, existing);
					}
					elements.notifyElementUpdate(existing);
				}
			}
		} finally {
			elements.endBatch();
		}
		if (result.addedMachines.size() > 0) {
			for (TreeGroup<TE> g = parent; g != null; g = g.parent) {
				g.stats.descendentsAdded(result.addedMachines);
			}
		}
		return result;
	}

	/**
	 * Removes the held elements with the IDs of the given ones and returns those removed.
	 */
	public synchronized TE[] removeElements(TE[] machines) {
		ArrayList<TE> removed = new ArrayList<TE>();
		elements.startBatch();
		try {
			for (TE machine : machines) {
				TE existing = idToElement.remove(machine.getID());
				if (existing != null) {
					elements.remove(existing);
					stats.remove(existing);
					removed.add(existing);
				}
			}
		} finally {
			elements.endBatch();
		}
		if (removed.size() > 0) {
			for (TreeGroup<TE> g = parent; g != null; g = g.parent) {
				g.stats.descendentsRemoved(removed);
			}
		}
		return removed.toArray(initElementArray(0));
	}

	/**
	 * Copies name, metadata, parent and counters (used by clone).
	 */
	protected void copyStateFrom(TreeGroup<TE> group) {
		groupName = group.groupName;
		metadata = group.metadata;
		parent = group.parent;
		stats.copyFrom(group.stats);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof TreeGroup)) {
			return false;
		}
		TreeGroup<?> g = (TreeGroup<?>) o;
		return java.util.Objects.equals(groupName, g.groupName) && java.util.Objects.equals(metadata, g.metadata)
				&& java.util.Objects.equals(parent, g.parent);
	}

	@Override
	public int hashCode() {
		return (groupName == null ? 0 : groupName.hashCode()) * 31 + (metadata == null ? 0 : metadata.hashCode());
	}

	@Override
	public String toString() {
		return groupName;
	}
}
