/*
 * Forwards each Create New menu action event to the owning Main frame's
 * mnuCreateNew_actionPerformed handler and keeps no other state.
 */
package seldenix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CreateNewListener implements ActionListener {
    private Main owner;

    CreateNewListener(Main owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        owner.mnuCreateNew_actionPerformed(e);
    }
}
