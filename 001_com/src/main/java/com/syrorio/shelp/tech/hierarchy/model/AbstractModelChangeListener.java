package com.syrorio.shelp.tech.hierarchy.model;

import com.syrorio.shelp.proxy.types.Machine;

/**
 * Told of changes to a tree model: groups inserted or removed under a parent (with their child
 * indices), elements inserted, removed or updated in a group, and filters added or removed.
 */
public interface AbstractModelChangeListener<TG extends TreeGroup<TE>, TE extends TreeElement> {

	public void groupsAdded(TG parentGroup, TG[] insertedChildren, int[] insertedIndices);

	public void groupsRemoved(TG parentGroup, TG[] removedChildren, int[] removedIndices);

	public void machinesChanged(TG parent, TE[] inserted, TE[] removed, TE[] updated, Machine.MachineChanges updateResults);

	public void filterProcessorChanged();
}
