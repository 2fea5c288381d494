/*
 * Forwards each Save To File menu action event to the owning Main frame's
 * mnuItemSaveFile_actionPerformed handler and keeps no other state.
 */
package seldenix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveFileListener implements ActionListener {
    private Main owner;

    SaveFileListener(Main owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        owner.mnuItemSaveFile_actionPerformed(e);
    }
}
