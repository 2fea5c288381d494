/*
 * An empty-named, non-selectable spacer row; each instance takes its own id from a static counter,
 * so blank rows that look identical still compare unequal.
 */
package com.syrorio.shelp.tech.access.model.subgroups;

import com.syrorio.shelp.tech.access.model.machine.MachineGroup;

public class BlankRowGroup extends MachineGroup implements NonSelectableGroup
{
	private int id = 0;
	private static int total = 0;
	
	protected BlankRowGroup()
	{
		super( "" );
		id = total++;
	}
	
	public static BlankRowGroup newBlankRowGroup()
	{
		return new BlankRowGroup();
	}
	
	@Override
	public boolean equals(Object o)
	{
		// The base comparison must pass first, then the ids must match; two blank rows made by
		// separate calls carry different ids.
		if (!super.equals(o)) return false;
		if (o instanceof BlankRowGroup)
		{
			if (this.id == ((BlankRowGroup)o).id) return true;
			else return false;
		}
		else return false;
	}

	
}
