/*
 * Extends the generic tree-model listener for machine groups with notifications for access
 * sessions added to or removed from a machine within a given group.
 */
package com.syrorio.shelp.tech.access.model.machine;

import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.hierarchy.model.AbstractModelChangeListener;

public interface MachineModelChangeListener extends AbstractModelChangeListener<MachineGroup, Machine> {

	public void sessionsAdded(MachineGroup parentGroup, Machine machine, AbstractSession[] addedSessions);

	public void sessionsRemoved(MachineGroup parentGroup, Machine machine, AbstractSession[] removedSessions);

}
