/*
 * Opens a multi-select file chooser limited to .avi files. It starts in the remembered video
 * directory, or the certificate directory when none is stored yet. On approval it remembers the
 * directory and hands every chosen file to the selection handler as one array.
 */
package com.elsanor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

final class SelectVideoListener implements ActionListener
{
    private VerificationPanel panel;

    SelectVideoListener(VerificationPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        final JFileChooser chooser;
        final FileNameExtensionFilter filter;

        (chooser = panel.chooserDirectories.createVideoChooser()).setMultiSelectionEnabled(true);
        chooser.setFileFilter((filter = new FileNameExtensionFilter("Signed video file(s) (*.avi)", "avi")));
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        chooser.setDialogTitle("Select IPCorder video file(s)");
        chooser.setFileFilter(filter);

        if (chooser.showOpenDialog(panel.selectVideoButton) == JFileChooser.APPROVE_OPTION)
        {
            // With multi-selection on, getSelectedFile is used only for its parent directory,
            // while getSelectedFiles below carries the whole batch.
            panel.chooserDirectories.rememberVideoDirectory(chooser.getSelectedFile());
            panel.selectionHandler.selectVideoFiles(chooser.getSelectedFiles());
        }
    }
}
