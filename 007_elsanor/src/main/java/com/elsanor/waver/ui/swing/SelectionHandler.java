package com.elsanor.waver.ui.swing;

import java.io.File;

/**
 * Receives what the user selects in the verification panel.
 */
public interface SelectionHandler {
    /**
     * A certificate file was chosen.
     */
    void selectCertificate(File file);

    /**
     * One or more video files were chosen.
     */
    void selectVideoFiles(File[] files);

    /**
     * The user asked to clear the video selection.
     */
    void clearSelection();
}
