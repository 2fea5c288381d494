package seldenix.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Button listener forwarding Add Field to its AddEntryPanel owner.
 */
final class AddEntryAddFieldListener implements ActionListener {
    private AddEntryPanel owner;

    AddEntryAddFieldListener(AddEntryPanel owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        owner.butAddField_actionPerformed(e);
    }
}
