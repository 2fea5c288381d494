package seldenix.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Button listener forwarding Cancel to its PromptPasswordDialog owner.
 */
final class PromptPasswordCancelListener implements ActionListener {
    private PromptPasswordDialog owner;

    PromptPasswordCancelListener(PromptPasswordDialog owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        owner.butCancel_actionPerformed(e);
    }
}
