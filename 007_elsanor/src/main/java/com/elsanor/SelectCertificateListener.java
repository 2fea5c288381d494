/*
 * Opens a .pem-only file chooser that starts in the remembered certificate directory. When the
 * user approves, it records the chosen file's parent directory and then hands the file to the
 * selection handler.
 */
package com.elsanor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

final class SelectCertificateListener implements ActionListener
{
    private VerificationPanel panel;

    SelectCertificateListener(VerificationPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        final JFileChooser chooser = panel.chooserDirectories.createCertificateChooser();
        final FileNameExtensionFilter filter;

        chooser.setFileFilter((filter = new FileNameExtensionFilter("Certificate file (*.pem)", "pem")));
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        chooser.setDialogTitle("Select IPCorder certificate");
        chooser.setFileFilter(filter);

        // The dialog is modal and centred over the select button. Cancel or an error leaves both
        // the remembered directory and the selection unchanged.
        if (chooser.showOpenDialog(panel.selectCertificateButton) == JFileChooser.APPROVE_OPTION)
        {
            // The directory is stored before selectCertificate runs, so the next dialog opens
            // there whatever the selection handler does with the file.
            panel.chooserDirectories.rememberCertificateDirectory(chooser.getSelectedFile());
            panel.selectionHandler.selectCertificate(chooser.getSelectedFile());
        }
    }
}
