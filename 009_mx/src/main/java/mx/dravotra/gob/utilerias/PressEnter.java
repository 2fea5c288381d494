package mx.dravotra.gob.utilerias;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;

/** Enter on a focused button presses it. */
public class PressEnter extends KeyAdapter {

    @Override
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getSource() instanceof AbstractButton
                && ((AbstractButton) e.getSource()).isEnabled()) {
            ((AbstractButton) e.getSource()).doClick();
        }
    }
}
