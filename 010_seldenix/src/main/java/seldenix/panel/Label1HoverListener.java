package seldenix.panel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards mouse enter and exit events on Frame1's label to its handlers.
 */
final class Label1HoverListener extends MouseAdapter {
    private Frame1 owner;

    Label1HoverListener(Frame1 owner) {
        this.owner = owner;
    }

    public final void mouseEntered(MouseEvent e) {
        owner.jLabel1_mouseEntered(e);
    }

    public final void mouseExited(MouseEvent e) {
        owner.jLabel1_mouseExited(e);
    }
}
