package seldenix.panel;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * Forwards mouse moves over Frame1's label to its handler.
 */
final class Label1MouseMoveListener extends MouseMotionAdapter {
    private Frame1 owner;

    Label1MouseMoveListener(Frame1 owner) {
        this.owner = owner;
    }

    public final void mouseMoved(MouseEvent e) {
        owner.jLabel1_mouseMoved(e);
    }
}
