/*
 * Container that stacks ReorderablePanel children top to bottom in a GridBagLayout and acts as the
 * drop target for reordering them. The panels list is the source of order: the drop listener sorts
 * it in place and calls relayout, which rebuilds the children from it. Children added outside that
 * list are removed by the next relayout's removeAll.
 */
package utils.swing.components.reorderablepanel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTarget;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JPanel;

/**
 * This is the jpanel that contains other jpanels. Panels of type ReorderablePanel
 * will be automatically drag and droppable and will be reordered based on the Y
 * location of the panel.  The order is top down.
 * 
 */
@SuppressWarnings("serial")
public class ReorderablePanelList extends JPanel {

    /**
     * Built lazily and shared, so every Transferable check compares against this one instance.
     */
    private static DataFlavor dragAndDropPanelDataFlavor = null;

    public static DataFlavor getDragAndDropPanelDataFlavor() throws Exception {
        if (dragAndDropPanelDataFlavor == null) {
            // A JVM-local object reference flavor, so the dragged panel object itself is handed
            // over within the same JVM.
            dragAndDropPanelDataFlavor = new DataFlavor("application/x-java-jvm-local-objectref;class=" + ReorderablePanel.class.getCanonicalName());
        }

        return dragAndDropPanelDataFlavor;
    }

    public ReorderablePanelDropTargetListener demoPanelDropTargetListener;
    private List<ReorderablePanel> panels;

    public ReorderablePanelList() {
        setLayout(new GridBagLayout());
        panels = new ArrayList<ReorderablePanel>();

        setTransferHandler(new DragAndDropTransferHandler());
        demoPanelDropTargetListener = new ReorderablePanelDropTargetListener(this);
        setDropTarget(new DropTarget(this, demoPanelDropTargetListener));

    }

    public void setReorderNotifier(ReorderablePanelDropTargetListener.ReorderNotifier notifier) {
        demoPanelDropTargetListener.setReorderNotifier(notifier);
    }

    /**
     * Returns the live list, not a copy, so sorting it changes the order the next relayout shows.
     */
    public List<ReorderablePanel> getReorderablePanels() {
        return panels;
    }

    /**
     * Lay out each panel in a vertical flow.
     */
    public void relayout() {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        int row = 0;

        // Clearing first lets each panel be added again at its new row.
        removeAll();
        gbc.insets = new Insets(0, 0, 0, 0);
        for (ReorderablePanel p : panels) {
            gbc.gridy = row++;
            add(p, gbc);
        }

        // A trailing strut takes all extra vertical space with weighty 1, keeping the panels
        // packed at the top instead of spread out.
        gbc.weighty = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridy = row++;
        Component strut = Box.createVerticalStrut(1);
        add(strut, gbc);

        validate();
        repaint();
    }

}
