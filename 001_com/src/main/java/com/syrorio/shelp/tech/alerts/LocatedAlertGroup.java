package com.syrorio.shelp.tech.alerts;

import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroupComparator;
import com.syrorio.shelp.tech.hierarchy.model.stats.DescendentTreeStats;

/**
 * A group of the technician's alert tree, holding the alerts and events placed in it.
 */
public class LocatedAlertGroup extends TreeGroup<ResourceContainer> {

	protected LocatedAlertGroup(String groupName) {
		this.groupName = groupName;
	}

	public static LocatedAlertGroup newGroup(String name) {
		return new LocatedAlertGroup(name);
	}

	@Override
	protected DescendentTreeStats<ResourceContainer> initGroupStats() {
		return new DescendentTreeStats<ResourceContainer>();
	}

	@Override
	protected ResourceContainer[] initElementArray(int size) {
		return new ResourceContainer[size];
	}

	@Override
	public int compareTo(TreeGroup<ResourceContainer> o) {
		return TreeGroupComparator.INSTANCE.compare(this, o);
	}
}
