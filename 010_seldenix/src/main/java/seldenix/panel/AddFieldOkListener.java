package seldenix.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Button listener forwarding OK to its AddFieldDialog owner.
 */
final class AddFieldOkListener implements ActionListener {
    private AddFieldDialog owner;

    AddFieldOkListener(AddFieldDialog owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        owner.butOK_actionPerformed(e);
    }
}
