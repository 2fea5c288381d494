/*
 * A JLabel that starts with black text and registers a LabelHoverAdapter, so its text turns dark
 * red with a hand cursor while the mouse is over it and goes back to black when the mouse leaves.
 */
package seldenix.obj;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

public class FieldLabel extends JLabel {

    public FieldLabel(String name,int align) {
        super(name, align);

        // An exception from initComponents is only printed, so the label is still built, possibly
        // without its hover listener.
        try {
          initComponents();
        }catch(Exception e) {
          e.printStackTrace();
        }
    }

    // initialization
    private void initComponents() throws Exception {

        setForeground(new Color(0, 0, 0));
        this.addMouseListener(new LabelHoverAdapter(this));
        this.validate();
    }

    public void this_mouseEntered(MouseEvent e) {
       setForeground(new Color(200,0,0));
       this.setCursor(new Cursor(Cursor.HAND_CURSOR));
       this.validate();
    }

    public void this_mouseExited(MouseEvent e) {
        setForeground(new Color(0,0,0));
        this.setCursor(new Cursor(Cursor.HAND_CURSOR));
    }


}
