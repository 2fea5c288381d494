package com.elsanor;

/**
 * A listener for events while processing videos.
 */
public interface VerificationListener {
    /**
     * Called when the status of a certificate changes.
     */
    void reportCertificate(CertificateMessage msg);

    /**
     * Called when the status of a video changes.
     */
    void reportVideo(VideoMessage msg);
}
