package com.syrorio.shelp.tech.alerts.alerts.model;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.alerts.LocatedAlertGroup;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;

import org.w3c.dom.Element;

/**
 * The technician's tree of alerts and server events, grouped by the group paths of their names.
 * It has no filters of its own.
 */
public class AlertTreeModel extends AbstractTreeModel<LocatedAlertGroup, ResourceContainer> {

	@Override
	protected String getXMLRootTag() {
		return "AlertModel";
	}

	@Override
	protected void addFilterProcessors() {
	}

	@Override
	protected LocatedAlertGroup initRootGroup() {
		return LocatedAlertGroup.newGroup(Language.get("ALL_ALERTS"));
	}

	@Override
	public LocatedAlertGroup newGroup(String groupName) {
		return LocatedAlertGroup.newGroup(groupName);
	}

	@Override
	public LocatedAlertGroup[] initGroupArray(int size) {
		return new LocatedAlertGroup[size];
	}

	@Override
	public ResourceContainer[] initElementArray(int size) {
		return new ResourceContainer[size];
	}

	@Override
	protected void loadFilterProcessor(Element filterProcessor) {
	}
}
