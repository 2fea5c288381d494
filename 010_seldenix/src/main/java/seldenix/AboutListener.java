/*
 * Forwards each About menu action event to the owning Main frame's mnuAbout_actionPerformed
 * handler and keeps no other state.
 */
package seldenix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AboutListener implements ActionListener {
    private Main owner;

    AboutListener(Main owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        owner.mnuAbout_actionPerformed(e);
    }
}
