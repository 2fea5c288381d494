/*
 * Declares the generic callbacks a tree panel uses to report selection, renaming, moving and
 * panel-visibility changes. TG is bounded by TreeGroup<TE>, so any group type must hold elements
 * of the same TE type the methods take.
 */
package com.syrorio.shelp.tech.access;

import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.tech.access.contents.ContentsMetrics;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;

public interface HierarchyPanelListener<TG extends TreeGroup<TE>, TE extends TreeElement> {
	void renameSelectedNode(TG existingTGroup);

	void notifyOfContentsStatsChange(ContentsMetrics contentsMetrics);

	void setBatchSelection(boolean isBatchOperation);

	TechClient getTechClient();

	/**
	 * Each selection setter takes an untyped updatePromptr as its first argument alongside the new
	 * selection.
	 */
	void setSelectedGroups(Object updatePromptr, TG[] selectedGroups);
	void setSelectedGroup(Object updatePromptr, TG selectedGroup);
	/**
	 * The immediate flag is the only selection parameter that differs from the group setters.
	 */
	void setSelectedElements(Object updatePromptr, TreeSelection<TG, TE> treeSelection, boolean immediate);
	void setElementName(TG targetTGroup, TE element, MachineName name);
	void moveElements(TG targetTGroup, TE[] elements, TG targetGroup);
	
	void setDetailsPanelVisiblity(boolean visible);
	void setContentsPanelVisible( boolean visible);
	void ensureElementSelected(TG selectedNode, TE targetNode);
}
