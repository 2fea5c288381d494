/*
 * Shows one machine group as a MachineTable placed in the centre of the panel's root component.
 * Every selection request acts directly on that table's JTable and selection model. Session and
 * machine events are passed on only when their parent group equals this panel's group, by identity
 * or by equals. Subgroup add and remove events are ignored, since a table has no nested groups.
 */
package com.syrorio.shelp.tech.access.contents.table;

import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.access.contents.MachineGroupPanelLabel;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupPanel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupsList;
import com.syrorio.shelp.tech.hierarchy.ui.GroupPanelLabel;

import java.awt.BorderLayout;

import javax.swing.ListSelectionModel;

public class TableGroupPanel extends AbstractGroupPanel<MachineGroup,Machine>
{
	private MachineTable machineTable;

	public TableGroupPanel(MachineTreeModel machineModel, MachineGroup group, AccessPanelListener accessPanelListener, boolean isFirstGroupAdded,
		AbstractGroupsList<MachineGroup,Machine> groupsList, boolean showMachineIcons)
	{
		super(machineModel,group,accessPanelListener,isFirstGroupAdded,groupsList);

		// The table receives this panel, along with the model, group and listener.
		machineTable=new MachineTable(machineModel,group,accessPanelListener,this,showMachineIcons);
		rootComponent.add(machineTable.getRootComponent(),BorderLayout.CENTER);
	}

	protected GroupPanelLabel<MachineGroup,Machine> initLabel(HierarchyPanelListener panelListener, MachineGroup group,boolean isFirstGroupAdded)
	{
		return new MachineGroupPanelLabel((AccessPanelListener)panelListener,group,isFirstGroupAdded);
	}

	public boolean isEmpty()
	{
		return machineTable.isEmpty();
	}

	/**
	 * Events
	 */
	public void groupsRemoved(MachineGroup parentGroup, MachineGroup[] removedChildren, int[] removedIndices)
	{
		//don't care about subgroups
	}

	public void groupsAdded(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices)
	{
		//don't care about subgroups
	}

	public void sessionsAdded(MachineGroup parentGroup, Machine machine, AbstractSession[] addedSessions)
	{
		// The check matches on the same reference, including both being null, or on equals when
		// both are set; the same rule appears in sessionsRemoved and machinesChanged.
		if((parentGroup==group)||(parentGroup!=null&&group!=null&&parentGroup.equals(group)))
			machineTable.sessionsAdded(parentGroup, machine, addedSessions);
	}

	public void sessionsRemoved(MachineGroup parentGroup, Machine machine, AbstractSession[] removedSessions)
	{
		if((parentGroup==group)||(parentGroup!=null&&group!=null&&parentGroup.equals(group)))
			machineTable.sessionsRemoved(parentGroup, machine, removedSessions);
	}

	/**
	 * selection methods
	 */
	protected void clearSelection()
	{
		machineTable.getRootComponent().clearSelection();
	}

	/**
	 * This is a range selection from the anchor row. With the anchor at 3 in a 10-row table, it
	 * selects rows 3 to 9 when selecting after the anchor, and rows 0 to 3 otherwise.
	 */
	protected void selectElements(boolean selectAfterAnchorRow)
	{
		ListSelectionModel selectionModel=machineTable.getRootComponent().getSelectionModel();

		int anchorSelectionIndex=selectionModel.getAnchorSelectionIndex();

		if(selectAfterAnchorRow)
		{
			selectionModel.setSelectionInterval(anchorSelectionIndex,machineTable.getRootComponent().getRowCount()-1);
		}
		else
		{
			selectionModel.setSelectionInterval(0,anchorSelectionIndex);
		}
	}

	protected void selectFirstElement()
	{
		machineTable.getRootComponent().getSelectionModel().setSelectionInterval(0,0);
	}

	protected void selectLastElement()
	{
		final int row=machineTable.getRootComponent().getRowCount();
		machineTable.getRootComponent().getSelectionModel().setSelectionInterval(row-1,row-1);
	}

	protected void selectAllElementsInGroup(MachineGroup machineGroup)
	{
		// Selects every row of this table, whatever group is passed in.
		machineTable.getRootComponent().selectAll();
	}

	protected boolean allElementsSelected()
	{
		// An empty table also counts as fully selected, since 0 equals 0.
		if(machineTable.getRootComponent().getSelectedRowCount()==machineTable.getRootComponent().getRowCount())
			return true;
		else
			return false;
	}

	public Machine[] getSelectedElements()
	{
		return machineTable.getSelectedMachines();
	}

	public void ensureElementIsSelected(MachineGroup group, Machine machine)
	{
		machineTable.select(machine);
	}

	public void machinesChanged(MachineGroup parentGroup, Machine[] inserted, Machine[] removed, Machine[] updated, Machine.MachineChanges updateResults)
	{
		// Only the updated array is processed here; each machine in it is re-notified to the
		// group's element list.
		if(
				((parentGroup==group)||(parentGroup!=null&&group!=null&&parentGroup.equals(group)))
				&&
				updated!=null
		)
		{
			// Notifications are grouped into one batch; endBatch sits in finally, so a failing
			// notification cannot leave the batch open.
			group.getElements().startBatch();
			try
			{
				for(Machine m:updated)
				{
					group.getElements().notifyElementUpdate(m);
				}
			}
			finally
			{
				group.getElements().endBatch();
			}
		}
	}
}
