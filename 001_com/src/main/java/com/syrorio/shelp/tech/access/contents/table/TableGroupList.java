/*
 * Supplies the machine-specific pieces that AbstractGroupsList asks for: a TableGroupPanel per
 * group, a shared MachineTableHeader as the scroll pane's column header, a MachineSelection, and
 * the icon and text shown when there are no machines. Selection changes are forwarded to the
 * AccessPanelListener. Machines that become visible are added to the tech client's subscribe list.
 * Once elements have been painted, the list registers itself with ContinualViewableUpdates.
 */
package com.syrorio.shelp.tech.access.contents.table;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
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
import javax.swing.UIManager;

import utils.progtools.RunOnSilentThreadLock;
import utils.swing.images.ImageLoader;

public class TableGroupList extends AbstractGroupsList<MachineGroup,Machine>
{
	/**
	 * Created once and shared by all groups as the column header of the root scroll pane.
	 */
	private MachineTableHeader header;

	public TableGroupList(AccessPanelListener accessPanelListener)
	{
		super(accessPanelListener);
		
		header=new MachineTableHeader();
	}

	/**
	 * The cast requires hierarchyPanelListener to be an AccessPanelListener; otherwise it throws
	 * ClassCastException.
	 */
	protected void notifySelectionChange(TreeSelection<MachineGroup,Machine> selection)
	{
		((AccessPanelListener)hierarchyPanelListener).setSelectedElements(this,selection,true);
	}

	protected AbstractGroupPanel<MachineGroup,Machine> createGroupPanel(AbstractTreeModel<MachineGroup,Machine> groupInterface, MachineGroup group, HierarchyPanelListener accessPanelListener, boolean isFirstAdded,
		AbstractGroupsList<MachineGroup,Machine> groupsList, boolean showMachineIcons)
	{
		// Both casts require the machine variants of the model and the listener.
		return new TableGroupPanel((MachineTreeModel)groupInterface,group,(AccessPanelListener)accessPanelListener,isFirstAdded,groupsList,showMachineIcons);
	}

	protected Color getBackground()
	{
		return UIManager.getColor( "Table.background" );
	}

	protected void addHeading()
	{
		// As a column header, it stays fixed while the rows scroll vertically and follows them
		// horizontally.
		rootScrollPane.setColumnHeaderView(header);
	}

	protected TreeSelection<MachineGroup,Machine> initTreeSelection()
	{
		return new MachineSelection();
	}

	protected void elementsAreShowing(List<Machine> elements)
	{
		// Visible machines are handed to the tech client for subscription.
		hierarchyPanelListener.getTechClient().addMachinesToSubscribeList(elements);
	}
	
	@Override
	protected void elementsHaveBeenPainted(RunOnSilentThreadLock paintedLock, final AbstractTreeModel<MachineGroup,Machine> groupInterface, AbstractGroupsList<MachineGroup,Machine> abstractGroupsList)
	{
		// Registers this listener together with the list that was painted.
		ContinualViewableUpdates.INSTANCE.register((AccessPanelListener)hierarchyPanelListener,abstractGroupsList);
	}

	protected void addToGroupPanel(AbstractGroupPanel<MachineGroup,Machine> groupPanel,MachineGroup parent,Machine[] inserted,Machine[] removed,Machine[] updated,Machine.MachineChanges updateResults)
	{
		// The panel itself checks whether the change belongs to its group.
		groupPanel.machinesChanged(parent,inserted,removed,updated,updateResults);
	}

	protected ImageIcon getNoContentIcon()
	{
		return ImageLoader.getImageIconDisabled("images/128/computer/screen.png");
	}

	protected String getNoContentText()
	{
		return Language.get("ACCESS_PANEL_NO_MACHINES");
	}
	
	protected String getNoContentSubText()
	{
		return null;
	}
}
