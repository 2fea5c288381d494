package seldenix.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Button listener forwarding Move Down to its OrganizeFieldDialog owner.
 */
final class OrganizeFieldMoveDownListener implements ActionListener {
    private OrganizeFieldDialog owner;

    OrganizeFieldMoveDownListener(OrganizeFieldDialog owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        owner.butMoveDown_actionPerformed(e);
    }
}
