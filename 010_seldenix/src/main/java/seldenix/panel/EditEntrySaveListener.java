package seldenix.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Button listener forwarding Save to its EditEntryPanel owner.
 */
final class EditEntrySaveListener implements ActionListener {
    private EditEntryPanel owner;

    EditEntrySaveListener(EditEntryPanel owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        owner.butSaveEntry_actionPerformed(e);
    }
}
