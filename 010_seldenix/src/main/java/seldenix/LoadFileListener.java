/*
 * Forwards each Load From File menu action event to the owning Main frame's
 * mnuItemLoadFile_actionPerformed handler and keeps no other state.
 */
package seldenix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class LoadFileListener implements ActionListener {
    private Main owner;

    LoadFileListener(Main owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        owner.mnuItemLoadFile_actionPerformed(e);
    }
}
