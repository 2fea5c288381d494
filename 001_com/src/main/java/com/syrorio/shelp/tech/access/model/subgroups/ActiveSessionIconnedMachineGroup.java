/*
 * An icon-bearing machine group that flags itself as the active-session group as it is built; the
 * factory returns it typed as the base MachineGroup.
 */
package com.syrorio.shelp.tech.access.model.subgroups;

import com.syrorio.shelp.tech.access.model.machine.MachineGroup;

import javax.swing.Icon;

public class ActiveSessionIconnedMachineGroup extends IconnedMachineGroup
{

	protected ActiveSessionIconnedMachineGroup( String groupName, Icon icon )
	{
		super( groupName, icon );
		setIsActiveSessionGroup(true);
	}

	public static MachineGroup newIconnedGroup( String name, Icon icon )
	{
		return new ActiveSessionIconnedMachineGroup( name, icon );
	}
}
