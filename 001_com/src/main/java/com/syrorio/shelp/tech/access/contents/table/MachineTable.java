/*
 * Shows the machines of one MachineGroup as a single-column Swing table whose SimpleTableModel
 * wraps the group's own element list, so a row index is also an index into that list. Selection
 * changes are passed on to the selection model of the TableGroupPanel's groups list, together with
 * this panel. This happens from three places: the changeSelection override, the select-all key
 * binding and a selection listener. A double click asks the AccessPanelListener to connect to the
 * clicked machine. Dragging exports the selected machines with their group as a MOVE. The
 * model-change callbacks are all empty, so the table does not react to them.
 */
package com.syrorio.shelp.tech.access.contents.table;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.dnd.MachineTransferable;
import com.syrorio.shelp.tech.access.dnd.TransferEntry;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineModelChangeListener;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.hierarchy.ui.SelectionUtil;

import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import utils.swing.components.SHJTable;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;

public class MachineTable implements MachineModelChangeListener {

    private SimpleTableModel model;
    private SHJTable table;
    private AccessPanelListener accessPanelListener;
    private MachineGroup group;
    private SimpleList<Machine> machineList;
    private TableGroupPanel tableGroupPanel;
    private MachineTableRenderer machineTableRenderer;

    /**
     * Fields are assigned before initUI because it builds the model from machineList and gives
     * tableGroupPanel to the renderer and the selection hooks. Drag support comes only afterwards,
     * since table does not exist until initUI has run.
     */
    public MachineTable(MachineTreeModel model, MachineGroup group, AccessPanelListener accessPanelListener, TableGroupPanel tableGroupPanel, boolean showMachineIcons) {
        this.accessPanelListener = accessPanelListener;
        this.machineList = group.getElements();
        this.tableGroupPanel = tableGroupPanel;
        this.group = group;
        // The permissions come from the tech client and go only to the renderer, together with the
        // showMachineIcons flag.
        initUI(showMachineIcons, accessPanelListener.getTechClient().getPermissions());
        table.setDragEnabled(true);
        table.setTransferHandler(new MachineTableTransferHandler());
    }

    public SHJTable getRootComponent() {
        return table;
    }

    // table description
    private void initUI(boolean showMachineIcons, TechGroupPermissions techGroupPermissions) {
        TableStructure tableStructure = TableStructure.createTableStructure(Machine.class, new String[]{""},
                new String[]{Language.get("REMOTE_MACHINE")});
        // Wrapping machineList directly keeps table rows and list positions the same, which the
        // double-click handler and the instance getSelectedMachines rely on when they index
        // machineList by row.
        this.model = new SimpleTableModel(this.machineList, tableStructure);
        table = new SHJTable(this.model) {
            @Override
            public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
                // The groups list's selection model is told first, with this panel, the row and
                // the toggle and extend flags; only then does the table change its own selection.
                SelectionUtil model = MachineTable.this.tableGroupPanel.getGroupsList().getSelectionModel();
                model.changeSelection(MachineTable.this.tableGroupPanel, rowIndex, toggle, extend);
                super.changeSelection(rowIndex, columnIndex, toggle, extend);
            }

            @Override
            protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
                // Swing runs the binding first. Only when it was handled and the keystroke maps to
                // the standard selectAll action is the groups list asked to select everything
                // outside this panel as well, so select-all is not confined to this one table.
                boolean result = super.processKeyBinding(ks, e, condition, pressed);
                if (result) {
                    InputMap inputMap = getInputMap(condition);
                    ActionMap actionMap = getActionMap();
                    if (inputMap != null && actionMap != null && isEnabled()) {
                        Object binding = inputMap.get(ks);
                        if (binding.equals("selectAll")) {
                            MachineTable.this.tableGroupPanel.getGroupsList().selectAllExceptIn(MachineTable.this.tableGroupPanel);
                        }
                    }
                }
                return result;
            }
        };
        // The listener only notifies the groups list; it reads no rows itself.
        table.getSelectionModel().addListSelectionListener(new MachineSelectionListener());
        table.setRowHeight(26);
        // One renderer instance serves every cell, as the default for Object, so every row is
        // drawn the same way.
        machineTableRenderer = new MachineTableRenderer(tableGroupPanel, showMachineIcons, techGroupPermissions);
        table.setDefaultRenderer(Object.class, machineTableRenderer);
        table.addMouseListener(new DoubleClickAdapter());
    }

    class DoubleClickAdapter extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                // rowAtPoint gives -1 for a click below the last row, which is ignored; any other
                // value is used directly as a list index.
                int row = table.rowAtPoint(e.getPoint());
                if (row != -1) {
                    Machine machine = machineList.get(row);
                    if (machine != null) accessPanelListener.connectToMachine(machine);
                }
            }
        }
    }

    class MachineSelectionListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            // Intermediate events from a selection still being dragged out are skipped, so the
            // groups list hears once per finished change.
            if (e.getValueIsAdjusting())
                return;
            MachineTable.this.tableGroupPanel.getGroupsList().notifySelectionChange();
        }
    }

    public void sessionsAdded(MachineGroup parentGroup, Machine machine, AbstractSession[] addedSessions) {
    }

    public void sessionsRemoved(MachineGroup parentGroup, Machine machine, AbstractSession[] removedSessions) {
    }

    public void groupsRemoved(MachineGroup parentGroup, MachineGroup[] removedChildren, int[] removedIndices) {
    }

    public void groupsAdded(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices) {
    }

    public void machinesChanged(MachineGroup parent, Machine[] inserted, Machine[] removed, Machine[] updated, Machine.MachineChanges updateResults) {
    }

    public boolean isEmpty() {
        if (this.machineList.size() == 0)
            return true;
        return false;
    }

    /**
     * Works on any JTable by reading column 0 through its model. Values that are not Machine are
     * skipped, and no selection yields an empty array rather than null.
     */
    public static Machine[] getSelectedMachines(JTable table) {
        int[] selectedRows = table.getSelectedRows();
        ArrayList<Machine> selectedMachines = new ArrayList<Machine>();
        for (int i = 0; i < selectedRows.length; i++) {
            if (i < selectedRows.length) {
                Object selection = table.getValueAt(selectedRows[i], 0);
                if (selection instanceof Machine)
                    selectedMachines.add((Machine) selection);
            }
        }
        return selectedMachines.toArray(new Machine[0]);
    }

    public Machine[] getSelectedMachines() {
        int selectedRows[] = table.getSelectedRows();
        ArrayList<Machine> selectedMachines = new ArrayList<Machine>();
        for (int i = 0; i < selectedRows.length; i++) {
            try {
                // Reads machineList by row index instead of asking the table. A row that no longer
                // exists in the list is printed and skipped, so the result can be shorter than the
                // selection.
                Object selection = machineList.get(selectedRows[i]);
                if (selection instanceof Machine)
                    selectedMachines.add((Machine) selection);
            } catch (IndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
        }
        return selectedMachines.toArray(new Machine[0]);
    }

    public void filterProcessorChanged() {
    }

    public void select(Machine machine) {
        // Replaces the whole selection with the single row holding machine, found by indexOf on
        // the backing list.
        int index = machineList.indexOf(machine);
        table.getSelectionModel().setSelectionInterval(index, index);
    }

    class MachineTableTransferHandler extends TransferHandler {
        public int getSourceActions(JComponent c) {
            // Only MOVE is offered as a drag action; copy is not.
            return MOVE;
        }

        public Transferable createTransferable(JComponent c) {
            Machine[] selectedMachines = MachineTable.this.getSelectedMachines();
            // The source group travels with the machines, packed as one TransferEntry inside an
            // array of one.
            TransferEntry<MachineGroup, Machine> entry = new TransferEntry<MachineGroup, Machine>(group, selectedMachines);
            return new MachineTransferable(new TransferEntry[]{entry});
        }

        /**
         * Nothing is removed here after the drop, so the source list is left as it was by this
         * handler.
         */
        public void exportDone(JComponent c, Transferable t, int action) {

        }
    }

}
