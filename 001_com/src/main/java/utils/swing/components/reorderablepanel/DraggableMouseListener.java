/*
 * Mouse listener that turns a press followed by a drag into a single drag export of the pressed
 * component through its transfer handler.
 */
package utils.swing.components.reorderablepanel;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Looks for mouse press/drag events and kicks off a drag of the
 * pressed component through its transfer handler.
 */
class DraggableMouseListener implements MouseMotionListener, MouseListener {

    /**
     * Set on press and cleared on release, so dragging only counts while the button is down.
     */
    private boolean drag = false;
    /**
     * Makes the export run once per press, since mouseDragged fires for every movement.
     */
    private boolean exportedAsDrag = false;
    private JComponent sourceComponent;

    public void mouseDragged(MouseEvent e) {
        if (drag && !exportedAsDrag) {
            exportedAsDrag = true;
            TransferHandler handler = sourceComponent.getTransferHandler();
            // Relies on the pressed component having a transfer handler, which ReorderablePanel
            // installs together with this listener.
            handler.exportAsDrag(sourceComponent, e, TransferHandler.COPY);
        }
    }

    public void mouseMoved(MouseEvent e) {

    }

    public void mouseClicked(MouseEvent e) {

    }

    public void mousePressed(MouseEvent e) {
        drag = true;
        // The component is read from the event, so one listener instance serves whatever component
        // it is attached to.
        sourceComponent = (JComponent)e.getSource();

    }

    public void mouseReleased(MouseEvent e) {
        drag = false;
        // Both flags reset here so the next press can start a new drag.
        exportedAsDrag = false;

    }

    public void mouseEntered(MouseEvent e) {

    }

    public void mouseExited(MouseEvent e) {

    }

}
