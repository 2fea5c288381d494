/*
 * A non-selectable blank row for the alert list, created through newBlankRowGroup.
 */
package com.syrorio.shelp.tech.alerts.alerts.model.subgroups;

import com.syrorio.shelp.tech.access.model.subgroups.NonSelectableGroup;
import com.syrorio.shelp.tech.alerts.LocatedAlertGroup;

/**
 * A blank row in the alert list
 */
public class AlertBlankRowGroup extends LocatedAlertGroup implements NonSelectableGroup
	{

	private int id				=0;
	/**
	 * Counter shared by all instances: each constructor call takes its current value as the id and
	 * then increments it, so the first blank row gets 0 and the next gets 1.
	 */
	private static int total	=0;
	
	protected AlertBlankRowGroup()
		{
		super("");
		id=total++;
		}

	public static AlertBlankRowGroup newBlankRowGroup()
		{
		return new AlertBlankRowGroup();
		}

	public boolean equals(Object oa)
		{
		if(super.equals(oa)==false){ return false; }
		if(id==((AlertBlankRowGroup)oa).id){ return true; }
		return false;
		}

	}
