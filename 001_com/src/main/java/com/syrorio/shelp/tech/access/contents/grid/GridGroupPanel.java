/*
 * Shows one machine group as a grid of fixed 200 by 240 pixel cells painted by a
 * GridMachineRenderer. Selection is kept in a ListSelectionModel indexed in the group's element
 * order. The inner RenderedMachineGrid derives its column count from its width, resizes its height
 * to fit the rows, paints only cells touching the clip, and reports each painted machine to the
 * paint tracker. It also floats a buttons panel over the hovered cell. Clicks go through
 * MachineGridMouseAdapter, which updates both the cross-group SelectionUtil and this panel's own
 * model. Model events reach the grid only when they concern this panel's group.
 */
package com.syrorio.shelp.tech.access.contents.grid;

import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.access.contents.MachineGroupPanelLabel;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineModelChangeListener;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupPanel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupsList;
import com.syrorio.shelp.tech.hierarchy.ui.GroupPanelLabel;
import com.syrorio.shelp.tech.hierarchy.ui.SelectionUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.AbstractAction;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import utils.ostools.OS;
import utils.swing.mouse.SafeMouseAdapter;
import utils.swing.simplelist.SimpleList;

public class GridGroupPanel extends AbstractGroupPanel<MachineGroup, Machine> {

	/**
	 * Inner class, since painting uses the outer panel's renderer, paintTracker and rootComponent.
	 */
	class RenderedMachineGrid extends JComponent implements ComponentListener, MachineModelChangeListener, MouseMotionListener {

		private SimpleList<Machine> machines;

		private AccessPanelListener accessPanelListener;

		/**
		 * Set by relayout and kept at least 1 there; the index math below divides by it.
		 */
		private int machinesPerRow;

		/**
		 * Horizontal gap split evenly before, between and after the cells of a row.
		 */
		private int paddingPerMachine = 0;

		private MachineButtonsPanel panel;

		/**
		 * -1 means no cell is hovered; mouseMoved uses it to skip re-initialising the panel while
		 * the pointer stays on one cell.
		 */
		private int hoveredMachineIndex = -1;

		public RenderedMachineGrid(AccessPanelListener accessPanelListener, SimpleList<Machine> simpleList) {
			this.accessPanelListener = accessPanelListener;
			this.machines = simpleList;
			panel = new MachineButtonsPanel(accessPanelListener);
			addComponentListener(this);
			addMouseListener(new MachineGridMouseAdapter(this));
			addMouseMotionListener(this);
			// The buttons panel is a child of the grid and stays hidden until the pointer enters a
			// cell.
			add(panel.getRootComponent());
			panel.getRootComponent().setVisible(false);
			setBackground(AccessStyle.GRID_BACKGROUND);

		}

		public boolean isEmpty() {
			if (machines.size() == 0) {
				return true;
			}

			return false;
		}

		@Override
		public void paintComponent(Graphics g) {
			// Layout is recomputed on every paint, so column count and height follow the current
			// width and element count.
			relayout();
			super.paintComponent(g);
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			for (int i = 0; i < machines.size(); i++) {
				int xForMachine = getXForMachine(i);
				int yForMachine = getYForMachine(i);
				// Only cells that intersect the clip are rendered and reported through
				// paintTracker.justPainted; off-screen machines are never reported.
				if (g.hitClip(xForMachine, yForMachine, 200, 240)) {
					paintTracker.justPainted(machines.get(i));
					// The renderer always draws at the origin, so the graphics is shifted to the
					// cell and shifted back for the next one.
					g.translate(xForMachine, yForMachine);
					renderer.initRendererFor(i, machines.get(i));
					renderer.paintComponent(g);
					g.translate(-xForMachine, -yForMachine);
				}
			}
		}

		/**
		 * Example: width 650 gives 3 machines per row and padding (650 - 600) / 4 = 12. With 7
		 * machines this needs ceil(7 / 3) = 3 rows and a height of 720.
		 */
		private void relayout() {
			int width = getWidth();
			// each machine cell is 200 pixels wide and 240 pixels high
			machinesPerRow = width / 200;
			machinesPerRow = Math.max(machinesPerRow, 1);
			paddingPerMachine = (width - (machinesPerRow * 200)) / (machinesPerRow + 1);
			int requiredRows = (int) Math.ceil(machines.size() / (double) machinesPerRow);

			int requiredHeight = requiredRows * 240;
			// Resizes and revalidates only when the height changes, so the enclosing layout picks
			// up a new row count without revalidating on every paint.
			if (requiredHeight != getHeight()) {
				Dimension size = new Dimension(width, requiredHeight);
				setPreferredSize(size);
				setMinimumSize(size);
				setMaximumSize(size);
				setSize(width, requiredHeight);
				rootComponent.revalidate();
			}

		}

		/**
		 * Repainting is enough because paintComponent re-runs relayout.
		 */
		public void componentResized(ComponentEvent e) {
			repaint();
		}

		public void componentShown(ComponentEvent e) {
			relayout();
		}

		public void componentMoved(ComponentEvent e) {
		}

		public void componentHidden(ComponentEvent e) {
		}

		/**
		 * Insert, remove, group and machine change events only repaint; the next paint's relayout
		 * picks up the new element count.
		 */
		public void modelChangedRemove(Object parentGroup, Object[] removedChildren) {
			repaint();
		}

		public void modelChangedInsert(Object parentGroup, Object[] insertedChildren) {

			repaint();
		}

		public void filterProcessorChanged() {
		}

		/**
		 * Example with 3 per row and padding 12: index 4 is column 1, so x = 1 * 212 + 12 = 224,
		 * and row 1 gives y = 240.
		 */
		private int getXForMachine(int machineIndex) {
			return (machineIndex % machinesPerRow) * (200 + paddingPerMachine) + paddingPerMachine;
		}

		private int getYForMachine(int machineIndex) {
			return (machineIndex / machinesPerRow) * 240;
		}

		/**
		 * Centers the panel horizontally in the cell and puts its bottom 4 pixels above the cell's
		 * bottom edge. A 120 by 30 panel on the cell at (224, 240) lands at x 265, y 446.
		 */
		private void showButtonsPanelForMachine(int hoveredMachineIndex) {
			int xForMachine = getXForMachine(hoveredMachineIndex);
			int yForMachine = getYForMachine(hoveredMachineIndex);

			int bottomBuffer = 4;

			Dimension size = panel.getRootComponent().getPreferredSize();
			panel.getRootComponent().setSize(size);
			panel.getRootComponent().setBounds(1 + xForMachine + ((200 - size.width) / 2), (yForMachine + 240) - size.height - bottomBuffer, size.width, size.height);

			panel.getRootComponent().revalidate();
		}

		/**
		 * Columns are found by slicing the full width evenly, not by the padded cell positions, so
		 * padding counts as part of a neighbouring cell. With width 650 and 3 per row, slices are
		 * 216 wide: (440, 300) gives row 1, column 2, index 5, which returns -1 if there are only
		 * 5 machines. x = 649 gives column 3, which is clamped to 2.
		 */
		private int getSelectedMachineIndex(int x, int y) {
			int machineIndex = machinesPerRow * (y / 240);
			int rowMachineIndex = x / (getWidth() / machinesPerRow);
			if (rowMachineIndex >= machinesPerRow) {
				rowMachineIndex = machinesPerRow - 1;
			}
			machineIndex = machineIndex + rowMachineIndex;
			if (machineIndex >= machines.size()) {
				return -1;
			}
			return machineIndex;
		}

		public void groupsRemoved(MachineGroup parentGroup, MachineGroup[] removedChildren, int[] removedIndices) {
			repaint();

		}

		public void groupsAdded(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices) {
			repaint();
		}

		public void machinesChanged(MachineGroup parent, Machine[] inserted, Machine[] removed, Machine[] updated, Machine.MachineChanges updateResults) {
			repaint();

		}

		public void mouseDragged(MouseEvent e) {

		}

		/**
		 * Leaving all cells hides the panel and forgets the hover. Staying on the same cell
		 * returns early. A new cell re-initialises the panel for its machine, shows it and moves
		 * it.
		 */
		public void mouseMoved(MouseEvent e) {
			int machineIndex = getSelectedMachineIndex(e.getX(), e.getY());
			if (machineIndex == -1) {
				hoveredMachineIndex = machineIndex;
				panel.getRootComponent().setVisible(false);
				return;
			} else {

				if (hoveredMachineIndex == machineIndex) {
					return;
				}
				hoveredMachineIndex = machineIndex;
				Machine machine = machines.get(hoveredMachineIndex);
				panel.initFor(machine);
				panel.getRootComponent().setVisible(true);
			}
			showButtonsPanelForMachine(hoveredMachineIndex);
		}

		/**
		 * Session changes do not alter what the grid draws, so these do nothing.
		 */
		public void sessionsAdded(MachineGroup parentGroup, Machine machine, AbstractSession[] addedSessions) {
		}

		public void sessionsRemoved(MachineGroup parentGroup, Machine machine, AbstractSession[] removedSessions) {
		}

	}

	private RenderedMachineGrid machineGrid;

	private GridMachineRenderer renderer;

	/**
	 * Indices match positions in the group's element list and are shared with the renderer for
	 * painting selection.
	 */
	private ListSelectionModel selectionModel = new DefaultListSelectionModel();

	/**
	 * List that is told which machines were actually painted.
	 */
	private AbstractGroupsList<MachineGroup, Machine> paintTracker;

	public GridGroupPanel(MachineTreeModel machineModel, MachineGroup group, AccessPanelListener accessPanelListener, boolean isFirstGroupAdded, final AbstractGroupsList<MachineGroup, Machine> groupsList, AbstractGroupsList<MachineGroup, Machine> paintTracker) {
		super(machineModel, group, accessPanelListener, isFirstGroupAdded, groupsList);

		this.paintTracker = paintTracker;

		// The renderer gets this panel's selection model, so painted highlights follow it
		// directly.
		renderer = new GridMachineRenderer(selectionModel, accessPanelListener.getTechClient().getPermissions());
		renderer.setMachineModel(machineModel);
		machineGrid = new RenderedMachineGrid(accessPanelListener, group.getElements());
		rootComponent.add(machineGrid, BorderLayout.CENTER);
		// Select-all is bound to Meta+A on macOS and Ctrl+A elsewhere, active whenever the window
		// has focus.
		if (OS.isMacOS()) {
			machineGrid.getInputMap((JComponent.WHEN_IN_FOCUSED_WINDOW)).put(KeyStroke.getKeyStroke("meta A"), "selectAll");
		} else {
			machineGrid.getInputMap((JComponent.WHEN_IN_FOCUSED_WINDOW)).put(KeyStroke.getKeyStroke("ctrl A"), "selectAll");
		}

		machineGrid.getActionMap().put("selectAll", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// The groups list first handles the other groups, then this panel selects all of
				// its own elements.
				groupsList.selectAllExceptIn(GridGroupPanel.this);
				selectAllElementsInGroup(group);
			}
		});

	}
	
	@Override
	public boolean isEmpty() {
		return machineGrid.isEmpty();
	}

	class MachineGridMouseAdapter extends SafeMouseAdapter {

		private RenderedMachineGrid grid;

		public MachineGridMouseAdapter(RenderedMachineGrid grid) {
			this.grid = grid;
		}

		@Override
		public void safeMouseReleased(MouseEvent e) {
			handleClick(e);
		}

		@Override
		public void safeMouseClicked(MouseEvent e) {
			handleClick(e);
		}

		/**
		 * Clicks outside any cell are ignored. Ctrl and Shift are read from the extended
		 * modifiers. The cross-group model is updated first, then this panel's own model, and
		 * finally the grid repaints and the list is notified.
		 */
		public void handleClick(MouseEvent e) {
			int machineIndex = grid.getSelectedMachineIndex(e.getX(), e.getY());
			if (machineIndex == -1) {
				return;
			}
			int toggleMask = InputEvent.CTRL_DOWN_MASK;
			int extendMask = InputEvent.SHIFT_DOWN_MASK;
			boolean toggle = (e.getModifiersEx() & toggleMask) == toggleMask;
			boolean extend = (e.getModifiersEx() & extendMask) == extendMask;

			SelectionUtil<MachineGroup, Machine> model = getGroupsList().getSelectionModel();
			model.changeSelection(GridGroupPanel.this, machineIndex, toggle, extend);

			// A plain click selects only this cell and clears other groups. A double click also
			// asks the listener to connect to that machine.
			if (!toggle && !extend) {
				selectionModel.setSelectionInterval(machineIndex, machineIndex);
				getGroupsList().clearSelectionsNotInGroup(GridGroupPanel.this);
				if (e.getClickCount() == 2) {
					((AccessPanelListener) panelListener).connectToMachine(grid.machines.get(machineIndex));
				}

			} else if (toggle) {
				// Ctrl flips just the clicked cell, leaving the rest of the selection as it was.
				if (selectionModel.isSelectedIndex(machineIndex)) {
					selectionModel.removeSelectionInterval(machineIndex, machineIndex);
				} else {
					selectionModel.addSelectionInterval(machineIndex, machineIndex);
				}
			} else if (extend) {
				// With DefaultListSelectionModel, moving the lead makes the range from the anchor
				// to the clicked cell match the anchor's state.
				selectionModel.setLeadSelectionIndex(machineIndex);
			}

			grid.repaint();
			getGroupsList().notifySelectionChange();

		}

	}

	public void groupsRemoved(MachineGroup parentGroup, MachineGroup[] removedChildren, int[] removedIndices) {

	}

	public void groupsAdded(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices) {

	}

	public void machinesChanged(MachineGroup parent, Machine[] inserted, Machine[] removed, Machine[] updated, Machine.MachineChanges updateResults) {
		// Matches by identity first, so two null groups also match, then by equals; events for
		// other groups are dropped.
		if (parent == group || (parent != null && group != null && parent.equals(group))) {
			machineGrid.machinesChanged(parent, inserted, removed, updated, updateResults);
		}

	}

	public void sessionsAdded(MachineGroup parentGroup, Machine machine, AbstractSession[] addedSessions) {
		if (parentGroup == group || (parentGroup != null && group != null && parentGroup.equals(group))) {
			machineGrid.sessionsAdded(parentGroup, machine, addedSessions);

		}
	}

	public void sessionsRemoved(MachineGroup parentGroup, Machine machine, AbstractSession[] removedSessions) {
		if (parentGroup == group || (parentGroup != null && group != null && parentGroup.equals(group))) {
			machineGrid.sessionsRemoved(parentGroup, machine, removedSessions);
		}
	}

	/**
	 * Selects indices 0 through count - 1 and repaints the whole panel.
	 */
	@Override
	protected void selectAllElementsInGroup(MachineGroup machineGroup) {
		selectionModel.setSelectionInterval(0, machineGroup.getElementCount() - 1);
		rootComponent.repaint();
	}

	@Override
	protected void clearSelection() {
		selectionModel.clearSelection();
		rootComponent.repaint();
	}

	/**
	 * Counts only selected indices between min and max. For 5 machines, selecting 0 to 4 gives 5
	 * and returns true, while selecting 0, 1 and 3 gives 3 and returns false.
	 */
	@Override
	protected boolean allElementsSelected() {
		if (selectionModel.isSelectionEmpty()) {
			return false;
		}
		// The count covers only the selected indices from min to max.
		int selectionCount = 0;
		for (int i = selectionModel.getMinSelectionIndex(); i <= selectionModel.getMaxSelectionIndex(); i++) {
			if (selectionModel.isSelectedIndex(i)) {
				selectionCount++;
			}
		}

		if (selectionCount == group.getElementCount()) {
			return true;
		}
		return false;
	}

	/**
	 * Moves the lead to the last or the first element, which extends the selection from the
	 * current anchor to that end.
	 */
	@Override
	protected void selectElements(boolean selectAfterAnchorRow) {
		if (selectAfterAnchorRow) {
			selectionModel.setLeadSelectionIndex(group.getElementCount() - 1);
		} else {
			selectionModel.setLeadSelectionIndex(0);
		}
		rootComponent.repaint();
	}

	/**
	 * Does nothing on an empty group; otherwise selects only the last index.
	 */
	@Override
	protected void selectLastElement() {
		if (group.getElementCount() == 0) {
			return;
		}
		int index = group.getElementCount() - 1;
		selectionModel.setSelectionInterval(index, index);
		rootComponent.repaint();
	}

	/**
	 * Does nothing on an empty group; otherwise selects only index 0.
	 */
	@Override
	protected void selectFirstElement() {
		if (group.getElementCount() == 0) {
			return;
		}
		int index = 0;
		selectionModel.setSelectionInterval(index, index);
		rootComponent.repaint();
	}

	/**
	 * Two passes, so the array is exactly sized: the first counts, the second copies from
	 * group.getElements() in index order. Selected indices 1 and 3 give [machine 1, machine 3].
	 * Nothing selected gives an empty array.
	 */
	@Override
	public Machine[] getSelectedElements() {
		if (selectionModel.isSelectionEmpty()) {
			return new Machine[0];
		}
		int min = selectionModel.getMinSelectionIndex();
		int max = selectionModel.getMaxSelectionIndex();
		// The result covers only the selected indices from min to max.
		int count = 0;
		for (int i = min; i <= max; i++) {
			if (selectionModel.isSelectedIndex(i)) {
				count++;
			}
		}
		Machine[] result = new Machine[count];
		SimpleList<Machine> machines = group.getElements();
		int next = 0;
		for (int i = min; i <= max; i++) {
			if (selectionModel.isSelectedIndex(i)) {
				result[next++] = machines.get(i);
			}
		}

		return result;
	}

	/**
	 * Adds to the current selection rather than replacing it, looking the machine up in the grid's
	 * own list.
	 */
	@Override
	public void ensureElementIsSelected(MachineGroup group, Machine machine) {
		int indexOf = machineGrid.machines.indexOf(machine);
		selectionModel.addSelectionInterval(indexOf, indexOf);
		machineGrid.repaint();
	}

	/**
	 * The label adds the group monitoring switch on top of the standard group header.
	 */
	@Override
	protected GroupPanelLabel<MachineGroup, Machine> initLabel(HierarchyPanelListener panelListener, MachineGroup group, boolean isFirstGroupAdded) {
		return new MachineGroupPanelLabel((AccessPanelListener) panelListener, group, isFirstGroupAdded);
	}

}
