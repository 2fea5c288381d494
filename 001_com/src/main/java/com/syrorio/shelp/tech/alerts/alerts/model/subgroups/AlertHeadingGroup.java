/*
 * A non-selectable heading row for the alert list that carries the heading text as its group name;
 * newHeadingGroup is the public way to build one.
 */
package com.syrorio.shelp.tech.alerts.alerts.model.subgroups;

import com.syrorio.shelp.tech.access.model.subgroups.NonSelectableGroup;
import com.syrorio.shelp.tech.alerts.LocatedAlertGroup;

/**
 * A heading row in the alert list
 */
public class AlertHeadingGroup extends LocatedAlertGroup implements NonSelectableGroup
	{

	protected AlertHeadingGroup(String groupName)
		{
		super(groupName);
		}

	public static AlertHeadingGroup newHeadingGroup(String name)
		{
		return new AlertHeadingGroup(name);
		}

	}
