package com.syrorio.shelp.tech.hierarchy.model;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineName;

/**
 * An item shown in a hierarchy tree (a machine, an alert, a server event). Its name carries the
 * group path that places it in the tree; its ID identifies it across updates.
 */
public interface TreeElement {

	public String getID();

	public MachineName getName();

	public void setName(MachineName name);

	/**
	 * Takes the state of another instance of the same element and returns the counter changes
	 * this caused, for the group statistics.
	 */
	public Machine.MachineChanges copyStateFrom(TreeElement sourceElement);

	public boolean matchesFilter(String filter);

	public Object getUIMetadata();

	public void setUIMetadata(Object metadata);

	public default void setMachineGroup(String[] groupPath) {
		getName().setGroup(groupPath);
	}

	/**
	 * Elements that can trigger (alerts) report when and for how long; others never trigger.
	 */
	public default boolean isTriggered() {
		return false;
	}

	public default long getPreviousTriggerTime() {
		return 0;
	}

	public default long getTriggerDuration() {
		return 0;
	}
}
