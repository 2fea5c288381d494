package com.elsanor;

/**
 * Possible verification status for a file or certificate.
 */
public enum VerificationStatus {
    WAITING, PROGRESS, ERROR, FAILED, VERIFIED;

    // Returns a copy of the enum constants.
    public static VerificationStatus[] copyValues() {
        return values().clone();
    }
}
