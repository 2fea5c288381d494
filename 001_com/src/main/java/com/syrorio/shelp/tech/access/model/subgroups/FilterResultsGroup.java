/*
 * A closable machine group for filter results with a temporary flag that can be changed; the
 * factory always creates it as temporary, while the protected constructor lets the caller choose.
 */
package com.syrorio.shelp.tech.access.model.subgroups;

import com.syrorio.shelp.tech.access.model.machine.MachineGroup;

public class FilterResultsGroup extends MachineGroup implements ClosableGroupInterface
{

	/**
	 * Set from the constructor argument and changed only through setTemporary.
	 */
	private boolean isTemporary = false;
	
	protected FilterResultsGroup( String groupName, boolean isTemporary )
	{
		super( groupName );
		setTemporary (isTemporary);
	}

	public static FilterResultsGroup newResultsGroup( String name )
	{
		return new FilterResultsGroup( name, true );
	}
	
	
	public boolean isTemporary()
	{
		return isTemporary;
	}
	
	public void setTemporary( boolean isTemporary )
	{
		this.isTemporary = isTemporary;
	}
}
