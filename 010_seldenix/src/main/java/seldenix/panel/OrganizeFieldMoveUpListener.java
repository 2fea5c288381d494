package seldenix.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Button listener forwarding Move Up to its OrganizeFieldDialog owner.
 */
final class OrganizeFieldMoveUpListener implements ActionListener {
    private OrganizeFieldDialog owner;

    OrganizeFieldMoveUpListener(OrganizeFieldDialog owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        owner.butMoveUp_actionPerformed(e);
    }
}
