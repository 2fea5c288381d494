/*
 * Verifies one video file on a video executor thread and reports its progress and result, tagged
 * with the file's index, to the verifier's listener. It opens the file and hands the stream to a
 * VideoSignatureVerifier along with the certificate stored by the certificate task. It also acts
 * as that verifier's callback, turning errors into ERROR and results into VERIFIED or FAILED
 * messages.
 */
package com.elsanor;

import static com.elsanor.VerificationStatus.ERROR;
import static com.elsanor.VerificationStatus.FAILED;
import static com.elsanor.VerificationStatus.PROGRESS;
import static com.elsanor.VerificationStatus.VERIFIED;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

final class VideoTask implements VerificationCallback, Runnable {

    private final int index;
    private final File file;
    private CertificateVerifier verifier;

    public VideoTask(CertificateVerifier verifier, int index, File file) {
        this.verifier = verifier;
        this.index = index;
        this.file = file;
    }

    @Override
    public final void run() {
        verifier.listener.reportVideo(new VideoMessage(index, PROGRESS, "Verifying video."));

        if (!file.exists()) {
            verifier.listener.reportVideo(new VideoMessage(index, ERROR, "Avi file " + file + " does not exist."));
            return;
        }

        // Declared outside the try, so the finally block can close it however verification ends.
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            VideoSignatureVerifier signatureVerifier = new VideoSignatureVerifier(this, this.verifier.certificate);
            signatureVerifier.verify(is);
        } catch (FileNotFoundException ex) {
            // Covers a file that disappears or cannot be opened between the exists() check and
            // opening it.
            verifier.listener.reportVideo(new VideoMessage(index, ERROR, "Avi file " + file + " does not exist."));
            return;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    // A close failure is only printed, after the result has already been reported.
                    System.out.println("Error: " + ex.getMessage());
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------------ VerificationCallback

    @Override
    public final void reportError(String message) {
        verifier.listener.reportVideo(new VideoMessage(index, ERROR, message));
    }

    @Override
    public final void reportResult(boolean match, String message) {
        if (match) {
            verifier.listener.reportVideo(new VideoMessage(index, VERIFIED, message));
        } else {
            verifier.listener.reportVideo(new VideoMessage(index, FAILED, message));
        }
    }
}
