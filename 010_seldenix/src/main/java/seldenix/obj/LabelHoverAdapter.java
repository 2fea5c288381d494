/*
 * Forwards mouse enter and exit events to the FieldLabel it was built with; other mouse events
 * fall to MouseAdapter's empty methods.
 */
package seldenix.obj;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class LabelHoverAdapter extends MouseAdapter {
       private FieldLabel adaptee;

       LabelHoverAdapter(FieldLabel adaptee) {
        this.adaptee = adaptee;
    }

    public final void mouseEntered(MouseEvent e) {
        adaptee.this_mouseEntered(e);
    }

    public final void mouseExited(MouseEvent e) {
        adaptee.this_mouseExited(e);
    }

}
