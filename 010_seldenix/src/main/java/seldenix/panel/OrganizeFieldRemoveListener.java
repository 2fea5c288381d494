package seldenix.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Button listener forwarding Remove to its OrganizeFieldDialog owner.
 */
final class OrganizeFieldRemoveListener implements ActionListener {
    private OrganizeFieldDialog owner;

    OrganizeFieldRemoveListener(OrganizeFieldDialog owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        owner.butRemove_actionPerformed(e);
    }
}
