/*
 * A machine group that keeps the Swing icon given at construction and returns it from
 * getIconForGroup. The factory returns it typed as MachineGroup, so the icon is reached through
 * the IconnedInterface type.
 */
package com.syrorio.shelp.tech.access.model.subgroups;

import com.syrorio.shelp.tech.access.model.machine.MachineGroup;

import javax.swing.Icon;

public class IconnedMachineGroup extends MachineGroup implements IconnedInterface
{
	private Icon icon;

	protected IconnedMachineGroup( String groupName, Icon icon )
	{
		super( groupName );
		this.icon = icon;
	}
	
	public static MachineGroup newIconnedGroup( String name, Icon icon )
	{
		return new IconnedMachineGroup( name, icon );
	}
	
	
	public Icon getIconForGroup()
	{
		return icon;
	}
}
