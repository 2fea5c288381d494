/*
 * An icon-bearing group that is also marked closable; unlike its siblings, both its constructor
 * and its static factory are public.
 */
package com.syrorio.shelp.tech.access.model.subgroups;

import javax.swing.Icon;

public class RunToolMachineGroup extends IconnedMachineGroup implements
		ClosableGroupInterface
{

	public RunToolMachineGroup( String name, Icon icon )
	{
		super( name, icon );
	}
	
	public static RunToolMachineGroup newRunToolMachineGroup( String name, Icon icon )
	{
		return new RunToolMachineGroup( name, icon );
	}

}
