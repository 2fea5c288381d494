package seldenix.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Button listener forwarding Manage Fields to its AddEntryPanel owner.
 */
final class AddEntryOrganizeFieldListener implements ActionListener {
    private AddEntryPanel owner;

    AddEntryOrganizeFieldListener(AddEntryPanel owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        owner.butOrganizeField_actionPerformed(e);
    }
}
