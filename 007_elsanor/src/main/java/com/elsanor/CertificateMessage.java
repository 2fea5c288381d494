/*
 * Immutable value pairing a verification status with a text and an optional subject name, which
 * CertificateTask sends to the listener at each step.
 */
package com.elsanor;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * The message sent by the certificate task.
 */
public final class CertificateMessage {
    public final VerificationStatus status;
    public final String message;

    /**
     * Null unless the three-argument constructor is used.
     */
    public final X500Name subject;

    public CertificateMessage(VerificationStatus status, String message) {
        this.status = status;
        this.message = message;
        this.subject = null;
    }

    public CertificateMessage(VerificationStatus status, String message, X500Name subject) {
        this.status = status;
        this.message = message;
        this.subject = subject;
    }
}
