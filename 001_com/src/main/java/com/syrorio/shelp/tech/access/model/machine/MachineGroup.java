/*
 * Machine group whose descendant count switches to the active-session total when it is flagged as
 * an active-session group. The flag is copied on clone and inherited from a MachineGroup parent
 * when the parent is set. Statistics come from MachineGroupStats, which getTreeElementDescendents
 * casts back to in order to read the session total.
 */
package com.syrorio.shelp.tech.access.model.machine;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroupComparator;
import com.syrorio.shelp.tech.hierarchy.model.stats.DescendentTreeStats;

public class MachineGroup extends TreeGroup<Machine> {

	protected boolean isActiveSessionGroup = false;
	protected MachineGroup(String groupName) {
		this.groupName = groupName;
	}

	public static MachineGroup newGroup(String name) {
		return new MachineGroup(name);
	}

	public void setIsActiveSessionGroup(boolean isActiveSessionGroup) {
		this.isActiveSessionGroup = isActiveSessionGroup;
	}
	
	public Object clone(){
		MachineGroup group = new MachineGroup(groupName);
		group.copyStateFrom(this);
		return group;
	}

	protected void copyStateFrom(TreeGroup<Machine> group) {
		super.copyStateFrom(group);
		// The cast requires the source to be a MachineGroup; any other TreeGroup throws
		// ClassCastException.
		MachineGroup mg = (MachineGroup) group;
		isActiveSessionGroup = mg.isActiveSessionGroup;
	}

	protected DescendentTreeStats<Machine> initGroupStats() {
		return new MachineGroupStats();
	}

	@Override
	protected Machine[] initElementArray(int size) {
		return new Machine[size];
	}

	@Override
	public int compareTo(TreeGroup<Machine> o) {
		return TreeGroupComparator.INSTANCE.compare(this, (MachineGroup) o);
	}

	@Override
	public int getTreeElementDescendents() {
		if (isActiveSessionGroup) {
			return ((MachineGroupStats) stats).activeSessionCount;
		} else {
			return stats.descendentElementCount;
		}
	}
	
	@Override
	public void setParent(TreeGroup<Machine> parent) {
		super.setParent(parent);
		// A child attached under a MachineGroup adopts that group's flag, so a group placed under
		// an active-session group also reports session counts.
		if (parent instanceof MachineGroup) {
			setIsActiveSessionGroup(((MachineGroup)parent).isActiveSessionGroup);
		}
	}

}
