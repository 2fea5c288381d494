package seldenix.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Button listener forwarding Cancel to its AddFieldDialog owner.
 */
final class AddFieldCancelListener implements ActionListener {
    private AddFieldDialog owner;

    AddFieldCancelListener(AddFieldDialog owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        owner.butCancel_actionPerformed(e);
    }
}
