/*
 * Gives an empty implementation of every listener callback, so a listener can extend it and
 * override only the events it needs; each method here ignores its arguments.
 */
package com.syrorio.shelp.tech.access.model.machine;

import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.Machine;

public class MachineModelChangeAdapter implements MachineModelChangeListener {

	@Override
	public void groupsRemoved(MachineGroup parentGroup, MachineGroup[] removedChildren, int[] removedIndices) {}

	@Override
	public void groupsAdded(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices) {}

	@Override
	public void machinesChanged(MachineGroup parent, Machine[] inserted, Machine[] removed, Machine[] updated,
			Machine.MachineChanges updateResults) {}

	@Override
	public void sessionsAdded(MachineGroup parentGroup, Machine machine, AbstractSession[] addedSessions) {}

	@Override
	public void sessionsRemoved(MachineGroup parentGroup, Machine machine, AbstractSession[] removedSessions) {}

	@Override
	public void filterProcessorChanged() {}

}
