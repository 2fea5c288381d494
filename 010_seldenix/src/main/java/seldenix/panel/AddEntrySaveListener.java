package seldenix.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Button listener forwarding Save to its AddEntryPanel owner.
 */
final class AddEntrySaveListener implements ActionListener {
    private AddEntryPanel owner;

    AddEntrySaveListener(AddEntryPanel owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        owner.butSaveEntry_actionPerformed(e);
    }
}
