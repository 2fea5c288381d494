/*
 * A non-selectable machine group that carries only a name, for heading rows; newHeadingGroup wraps
 * the protected constructor.
 */
package com.syrorio.shelp.tech.access.model.subgroups;

import com.syrorio.shelp.tech.access.model.machine.MachineGroup;

public class HeadingGroup extends MachineGroup implements NonSelectableGroup
{

	protected HeadingGroup( String groupName )
	{
		super( groupName );
	}
	
	public static HeadingGroup newHeadingGroup( String name )
	{
		return new HeadingGroup( name );
	}
}
