/*
 * Remembers the directories last used for certificate and video selection and builds file choosers
 * that open there. Both fields start null, which means the JFileChooser default directory.
 */
package com.elsanor;

import java.io.File;

import javax.swing.JFileChooser;

class ChooserDirectories
{
    private String certificateDirectory = null;
    private String videoDirectory = null;

    ChooserDirectories(VerificationPanel panel)
    {
    }

    JFileChooser createCertificateChooser()
    {
        if (certificateDirectory == null)
            return new JFileChooser();

        return new JFileChooser(certificateDirectory);
    }

    /**
     * Falls back from the video directory, to the certificate directory, to the default. So the
     * first video dialog opens where the certificate was picked.
     */
    JFileChooser createVideoChooser()
    {
        if (videoDirectory == null)
        {
            if (certificateDirectory != null)
                return new JFileChooser(certificateDirectory);

            return new JFileChooser();
        }

        return new JFileChooser(videoDirectory);
    }

    void rememberCertificateDirectory(File file)
    {
        certificateDirectory = directoryOf(file, certificateDirectory);
    }

    void rememberVideoDirectory(File file)
    {
        videoDirectory = directoryOf(file, videoDirectory);
    }

    /**
     * Keeps the earlier value when the file is null or has no parent, so a bare name like "a.pem"
     * never clears a remembered directory.
     */
    private static String directoryOf(File file, String def)
    {
        if (file == null)
            return def;

        final File parentDirectory;
        if ((parentDirectory = file.getParentFile()) == null)
            return def;

        return parentDirectory.getPath();
    }
}
