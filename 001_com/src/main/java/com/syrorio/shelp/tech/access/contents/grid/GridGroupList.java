/*
 * Grid-style list of machine groups that fills in the machine-specific pieces of
 * AbstractGroupsList. Each group is shown by a GridGroupPanel that gets this list as its paint
 * tracker. Selections are MachineSelection objects forwarded to the access panel listener.
 * Machines reported as showing are added to the tech client's subscribe list. After painting, the
 * given list is registered with the ContinualViewableUpdates singleton, which later reads its
 * painted elements to resubscribe expensive thumbnails. An empty list shows a disabled screen icon
 * with localized text and no sub text.
 */
package com.syrorio.shelp.tech.access.contents.grid;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.access.contents.ContinualViewableUpdates;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.access.utils.MachineSelection;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupPanel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupsList;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;

import java.awt.Color;
import java.util.List;

import javax.swing.ImageIcon;

import utils.progtools.RunOnSilentThreadLock;
import utils.swing.images.ImageLoader;

public class GridGroupList extends AbstractGroupsList<MachineGroup, Machine> {

	public GridGroupList(AccessPanelListener accessPanelListener) {
		super(accessPanelListener);
	}

	/**
	 * Forwards every selection change to the access panel listener, naming this list as the
	 * source.
	 */
	@Override
	protected void notifySelectionChange(TreeSelection<MachineGroup, Machine> selection) {
		((AccessPanelListener) hierarchyPanelListener).setSelectedElements(this, selection, true);
	}

	/**
	 * showIconsForMachines is not used. This list is passed as the panel's paint tracker, so cells
	 * the panel paints are reported back here.
	 */
	@Override
	protected AbstractGroupPanel<MachineGroup, Machine> createGroupPanel(AbstractTreeModel<MachineGroup, Machine> groupInterface, MachineGroup group, HierarchyPanelListener accessPanelListener, boolean isFirstAdded, AbstractGroupsList<MachineGroup, Machine> groupsList, boolean showIconsForMachines) {
		return new GridGroupPanel((MachineTreeModel) groupInterface, group, (AccessPanelListener) accessPanelListener, isFirstAdded, groupsList, this);
	}

	@Override
	protected Color getBackground() {
		return AccessStyle.GRID_BACKGROUND;
	}

	@Override
	protected TreeSelection<MachineGroup, Machine> initTreeSelection() {
		return new MachineSelection();
	}

	@Override
	protected void elementsAreShowing(List<Machine> elements) {
		hierarchyPanelListener.getTechClient().addMachinesToSubscribeList(elements);
	}

	/**
	 * Called after each paint. Every call pushes the ContinualViewableUpdates deadline to one
	 * second from now, so the thumbnail subscription is sent only once painting has paused for
	 * about a second.
	 */
	@Override
	protected void elementsHaveBeenPainted(RunOnSilentThreadLock paintedLock, AbstractTreeModel<MachineGroup, Machine> groupInterface, AbstractGroupsList<MachineGroup, Machine> abstractGroupsList) {

		ContinualViewableUpdates.INSTANCE.register((AccessPanelListener) hierarchyPanelListener, abstractGroupsList);

	}

	/**
	 * Changes are handed to every panel; GridGroupPanel ignores those whose parent is not its own
	 * group.
	 */
	@Override
	protected void addToGroupPanel(AbstractGroupPanel<MachineGroup, Machine> groupPanel, MachineGroup parent, Machine[] inserted, Machine[] removed, Machine[] updated, Machine.MachineChanges updateResults) {
		groupPanel.machinesChanged(parent, inserted, removed, updated, updateResults);
	}

	@Override
	protected ImageIcon getNoContentIcon() {
		return ImageLoader.getImageIconDisabled("images/128/computer/screen.png");
	}

	@Override
	protected String getNoContentText() {
		return Language.get("ACCESS_PANEL_NO_MACHINES");
	}

	@Override
	protected String getNoContentSubText() {
		return null;
	}

}
