package seldenix.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Button listener forwarding OK to its AboutLicense owner.
 */
final class AboutLicenseOkListener implements ActionListener {
    private AboutLicense owner;

    AboutLicenseOkListener(AboutLicense owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        owner.butOK_actionPerformed(e);
    }
}
