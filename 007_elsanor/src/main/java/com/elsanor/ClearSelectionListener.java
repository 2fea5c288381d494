/*
 * Forwards a click on the clear button to the panel's selection handler, which clears the current
 * certificate and video selection.
 */
package com.elsanor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClearSelectionListener implements ActionListener
{
    private VerificationPanel panel;

    ClearSelectionListener(VerificationPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        panel.selectionHandler.clearSelection();
    }
}
