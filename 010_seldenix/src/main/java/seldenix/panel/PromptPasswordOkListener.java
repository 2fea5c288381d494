package seldenix.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Button listener forwarding OK to its PromptPasswordDialog owner.
 */
final class PromptPasswordOkListener implements ActionListener {
    private PromptPasswordDialog owner;

    PromptPasswordOkListener(PromptPasswordDialog owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        owner.butOK_actionPerformed(e);
    }
}
