/*
 * Base panel that is its own drag payload and sorts by vertical position. When reordering is
 * allowed, it wires a mouse listener and a transfer handler so a press-and-drag exports the panel.
 * Each Transferable method resolves the shared flavor from ReorderablePanelList and answers only
 * that flavor. compareTo orders panels by y, using a temporary override y that a drop sets just
 * before a sort.
 */
package utils.swing.components.reorderablepanel;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public abstract class ReorderablePanel extends JPanel implements Transferable, Comparable<ReorderablePanel> {

    /**
     * -1 means unset; setOverrideY clamps its input to at least 0, so a set override can never be
     * mistaken for unset.
     */
    private int overrideY = -1;

    public ReorderablePanel() {
        this(true);
    }

    public ReorderablePanel(boolean allowReordering) {
        super();

        if (allowReordering) {
            DraggableMouseListener listener = new DraggableMouseListener();
            addMouseListener(listener);
            addMouseMotionListener(listener);
            setTransferHandler(new DragAndDropTransferHandler());
        }

    }

    public void setDragDropListener(ReorderablePanelDropTargetListener demoPanelDropTargetListener) {
        // Making a child a drop target lets drops land over that child and not only over the
        // list's empty area.
        setDropTarget(new DropTarget(this, demoPanelDropTargetListener));
    }

    public Object getTransferData(DataFlavor flavor) {

        DataFlavor thisFlavor = null;
        try {
            thisFlavor = ReorderablePanelList.getDragAndDropPanelDataFlavor();
        } catch (Exception ex) {
            System.err.println("Problem lazy loading: " + ex.getMessage());
            ex.printStackTrace(System.err);
            return null;
        }
        // Returns the panel itself only for the shared flavor; any other flavor, or a null flavor
        // lookup, yields null.
        if (thisFlavor != null && flavor.equals(thisFlavor)) {
            return this;
        }
        return null;
    }

    public DataFlavor[] getTransferDataFlavors() {
        DataFlavor[] flavors = new DataFlavor[1];
        try {
            flavors[0] = ReorderablePanelList.getDragAndDropPanelDataFlavor();
            return flavors;
        } catch (Exception ex) {
            System.err.println("Problem lazy loading: " + ex.getMessage());
            ex.printStackTrace(System.err);
            // A failed flavor lookup returns null instead of an array.
            return null;
        }
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        DataFlavor[] flavors = new DataFlavor[1];

        try {
            flavors[0] = ReorderablePanelList.getDragAndDropPanelDataFlavor();
        } catch (Exception ex) {
            System.err.println("Problem lazy loading: " + ex.getMessage());
            ex.printStackTrace(System.err);
            return false;
        }

        for (DataFlavor f : flavors) {
            if (f.equals(flavor)) {
                return true;
            }
        }
        return false;
    }

    public int compareTo(ReorderablePanel o) {
        int y1 = (overrideY >= 0) ? overrideY : getY();
        int y2 = (o.overrideY >= 0) ? o.overrideY : o.getY();

        // On a tie, the overridden panel goes first: a panel dropped at y 40 sorts before another
        // panel whose real y is 40, so dropping onto a panel's top inserts above it.
        if (y1 == y2) {
            if (overrideY >= 0 && o.overrideY < 0) {
                return -1;
            }
            if (o.overrideY >= 0 && overrideY < 0) {
                return 1;
            }
        }
        return new Integer(y1).compareTo(new Integer(y2));

    }

    public void setOverrideY(int dropYLoc) {
        // Negative drop positions, such as above the list, clamp to 0 so the panel sorts to the
        // front.
        overrideY = Math.max(dropYLoc, 0);
    }

    public void clearOverrideY() {
        overrideY = -1;
    }

}
