package seldenix.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Button listener forwarding Add Field to its EditEntryPanel owner.
 */
final class EditEntryAddFieldListener implements ActionListener {
    private EditEntryPanel owner;

    EditEntryAddFieldListener(EditEntryPanel owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        owner.butAddField_actionPerformed(e);
    }
}
