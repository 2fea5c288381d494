/*
 * Forwards each License menu action event to the owning Main frame's mnuLicense_actionPerformed
 * handler and keeps no other state.
 */
package seldenix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class LicenseListener implements ActionListener {
    private Main owner;

    LicenseListener(Main owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        owner.mnuLicense_actionPerformed(e);
    }
}
