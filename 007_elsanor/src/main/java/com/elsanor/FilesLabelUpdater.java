/*
 * Shows the video-file selection on a label. A null selection string gives the greyed "No files
 * selected" text and the none icon, the same state that resetLabel and createLabel produce. Any
 * other string, even an empty one, is shown unchanged with the selected icon.
 */
package com.elsanor;

import javax.swing.JLabel;

import com.elsanor.waver.ui.swing.IconId;
import com.elsanor.waver.ui.swing.IconLoader;
import com.elsanor.waver.ui.swing.StatusColors;

public final class FilesLabelUpdater
{
    private final static String noFilesText
            = String.format("<html><font color=\"%s\">No files selected</font></html>",
                    StatusColors.INACTIVE.hexCode);
    private final String selectedFiles;

    public FilesLabelUpdater(String selectedFiles)
    {
        this.selectedFiles = selectedFiles;
    }

    final void updateLabel(JLabel label)
    {
        if (selectedFiles == null)
        {
            label.setText(noFilesText);
            label.setIcon(IconLoader.load(IconId.IC_FILES_NONE));
        }
        else
        {
            // The string is used as the label text directly, so it may carry its own HTML. The
            // tooltip and icon gap are never touched here.
            label.setText(selectedFiles);
            label.setIcon(IconLoader.load(IconId.IC_FILES_SELECTED));
        }
    }

    static JLabel createLabel()
    {
        final JLabel label;

        resetLabel((label = new JLabel()));
        label.setIconTextGap(20);
        return label;
    }

    static void resetLabel(JLabel label)
    {
        label.setText(noFilesText);
        label.setIcon(IconLoader.load(IconId.IC_FILES_NONE));
    }
}
