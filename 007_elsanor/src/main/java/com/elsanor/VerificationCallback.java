package com.elsanor;

/**
 * Receives the result of verifying a video.
 */
public interface VerificationCallback {
    /**
     * Reports an error during the process.
     */
    void reportError(String msg);

    /**
     * Reports the result of the process.
     */
    void reportResult(boolean match, String msg);
}
