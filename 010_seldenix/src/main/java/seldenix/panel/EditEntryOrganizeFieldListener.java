package seldenix.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Button listener forwarding Manage Fields to its EditEntryPanel owner.
 */
final class EditEntryOrganizeFieldListener implements ActionListener {
    private EditEntryPanel owner;

    EditEntryOrganizeFieldListener(EditEntryPanel owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        owner.butOrganizeField_actionPerformed(e);
    }
}
