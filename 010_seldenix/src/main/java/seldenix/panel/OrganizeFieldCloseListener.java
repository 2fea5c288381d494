package seldenix.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Button listener forwarding Close to its OrganizeFieldDialog owner.
 */
final class OrganizeFieldCloseListener implements ActionListener {
    private OrganizeFieldDialog owner;

    OrganizeFieldCloseListener(OrganizeFieldDialog owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        owner.butClose_actionPerformed(e);
    }
}
