/*
 * Transfer handler that lets a ReorderablePanel act as its own drag payload, offered for copy
 * only; any other component exports nothing.
 */
package utils.swing.components.reorderablepanel;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceMotionListener;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

@SuppressWarnings("serial")
class DragAndDropTransferHandler extends TransferHandler implements DragSourceMotionListener {

    public DragAndDropTransferHandler() {
        super();
    }

    public Transferable createTransferable(JComponent c) {
        Transferable tip = null;
        // The panel itself implements Transferable, so it is returned as it is; any other
        // component gets null.
        if (c instanceof ReorderablePanel) {
            tip = (ReorderablePanel)c;
        }
        return tip;
    }

    public void dragMouseMoved(DragSourceDragEvent dsde) {

    }

    /** Only ReorderablePanel objects can be exported. */
    public int getSourceActions(JComponent c) {
        int actions = TransferHandler.NONE;
        if (c instanceof ReorderablePanel) {
            actions = TransferHandler.COPY;
        }
        return actions;
    }
}
