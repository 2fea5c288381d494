/*
 * Forwards the frame's window-closing event to Main.this_windowClosing; other window events fall
 * through to WindowAdapter's empty defaults.
 */
package seldenix;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class MainWindowListener extends WindowAdapter {
    private Main owner;

    MainWindowListener(Main owner) {
        this.owner = owner;
    }

    
    public final void windowClosing(WindowEvent e) {
        owner.this_windowClosing(e);
    }
}
