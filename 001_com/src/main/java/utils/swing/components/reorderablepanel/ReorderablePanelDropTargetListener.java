package utils.swing.components.reorderablepanel;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.Collections;

import javax.swing.JPanel;

public class ReorderablePanelDropTargetListener implements DropTargetListener {

    public interface ReorderNotifier {
        public void reorderHappened();
    }

    private final ReorderablePanelList rootPanel;
    private ReorderNotifier notifier = null;

    private static final Cursor droppableCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    private static final Cursor notDroppableCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

    public ReorderablePanelDropTargetListener(ReorderablePanelList sheet) {
        this.rootPanel = sheet;
    }

    public void setReorderNotifier(ReorderNotifier notifier) {
        this.notifier = notifier;
    }

    public void dragEnter(DropTargetDragEvent dtde) {
        dtde.getDropTargetContext();
    }

    /** Update the root panel of the updated Y. */
    public void dragOver(DropTargetDragEvent dtde) {
        // Compares before setting, so the cursor is not reset on every drag event.
        if (!rootPanel.getCursor().equals(droppableCursor)) {
            rootPanel.setCursor(droppableCursor);
        }

        // Drags that do not carry a ReorderablePanel leave the order unchanged.
        ReorderablePanel droppedPanel = getDragDropPanel(null, dtde);
        if (droppedPanel == null) {
            System.out.println("droppedPanel == null!");
            return;
        }

        //get new y location for this component
        DropTarget target = (DropTarget)dtde.getSource();
        // Drag locations are relative to the component that owns the drop target, so they are
        // converted to rootPanel coordinates.
        int y = getYRelativeToRootPanel(target, (int)dtde.getLocation().getY());

        // Reorders while the drag is still in progress, so the list updates before the drop.
        reorder(y, droppedPanel);

    }

    /**
     * A y taken from a child panel's drop target gets the child's y offset added, and a y from
     * rootPanel stays unchanged. Example: y 5 in a child at y 120 gives 125. Bounds are relative
     * to the parent, so this holds for panels placed directly in rootPanel.
     */
    private int getYRelativeToRootPanel(DropTarget target, int dtdeY) {
        int y;
        if (target.getComponent() == rootPanel) {
            y = dtdeY;
        } else {
            JPanel source = (JPanel)target.getComponent();
            Rectangle rect = source.getBounds();
            y = dtdeY + rect.y;
        }
        return y;
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
    }

    public void dragExit(DropTargetEvent dte) {
        rootPanel.setCursor(notDroppableCursor);
    }

    public void drop(DropTargetDropEvent dtde) {
        // The cursor is reset before the early return, so a rejected drop also restores it.
        rootPanel.setCursor(Cursor.getDefaultCursor());

        //get the transferable 
        ReorderablePanel droppedPanel = getDragDropPanel(dtde, null);
        if (droppedPanel == null) {
            return;
        }

        //get new y location for this component
        DropTarget target = (DropTarget)dtde.getSource();
        int y = getYRelativeToRootPanel(target, (int)dtde.getLocation().getY());

        reorder(y, droppedPanel);
    }

    /**
     * Only one of the two events is expected. The drop event is used when it is non-null. Any
     * failure reading the transferable yields null, and callers ignore the event.
     */
    private ReorderablePanel getDragDropPanel(DropTargetDropEvent dtde, DropTargetDragEvent dragEvent) {
        DataFlavor dragAndDropPanelFlavor = null;
        Object transferableObj = null;
        Transferable transferable = null;
        try {
            dragAndDropPanelFlavor = ReorderablePanelList.getDragAndDropPanelDataFlavor();

            if (dtde != null) {
                transferable = dtde.getTransferable();
            } else {
                transferable = dragEvent.getTransferable();
            }

            if (transferable.isDataFlavorSupported(dragAndDropPanelFlavor)) {
                transferableObj = transferable.getTransferData(dragAndDropPanelFlavor);
            }
        } catch (Exception e) {
        }

        if (transferableObj == null) {
            return null;
        }
        return (ReorderablePanel)transferableObj;
    }

    /**
     * Order matters: the override y is set before sorting, and sorting happens before relayout,
     * because relayout adds panels in list order. The override is cleared after the sort, so later
     * sorts place this panel by where relayout put it.
     */
    private void reorder(int dropYLoc, ReorderablePanel droppedPanel) {
        //set override Y for this component
        droppedPanel.setOverrideY(dropYLoc);

        //resort the rootPanel components based on Y locations
        Collections.sort(rootPanel.getReorderablePanels());
        droppedPanel.clearOverrideY();

        //relayout the root panel
        rootPanel.relayout();

        //notify the delegate.
        if (notifier != null) {
            notifier.reorderHappened();
        }
    }
}
