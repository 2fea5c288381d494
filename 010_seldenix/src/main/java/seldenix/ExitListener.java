package seldenix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for menu Exit.
 *
 */
final class ExitListener implements ActionListener
{
    /** The parent of this listener. */
    Main owner;

    ExitListener(Main owner)
    {
        this.owner = owner;
    }

    /**
     * Delegates to the owner, which ends the program with exit status 0.
     */
    public final void actionPerformed(ActionEvent e)
    {
        owner.jMenuFileExit_actionPerformed(e);
    }
}
