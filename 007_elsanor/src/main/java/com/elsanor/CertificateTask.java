/*
 * Loads an X.509 certificate from a file on an executor thread and checks that it is self-signed.
 * Each stage is reported to the verifier's listener as a CertificateMessage, and the task ends
 * after its first ERROR or FAILED report. On success it stores the certificate in the verifier,
 * where later video tasks read it, and reports VERIFIED with the subject name.
 */
package com.elsanor;

import static com.elsanor.VerificationStatus.ERROR;
import static com.elsanor.VerificationStatus.FAILED;
import static com.elsanor.VerificationStatus.PROGRESS;
import static com.elsanor.VerificationStatus.VERIFIED;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;

final class CertificateTask implements Runnable {
    private final File file;
    private CertificateVerifier verifier;

    public CertificateTask(CertificateVerifier verifier, File file) {
        this.verifier = verifier;
        this.file = file;
    }

    @Override
    public final void run() {
        // PROGRESS goes out first, so the listener sees the task has started before any file
        // access.
        verifier.listener.reportCertificate(new CertificateMessage(PROGRESS, "Starting certificate verification."));

        // Early exit.
        if (!file.exists()) {
            verifier.listener.reportCertificate(new CertificateMessage(ERROR, "Certificate file " + file + " does not exist."));
            return;
        }

        // Load the given certificate.
        Certificate certificate;
        try (FileInputStream is = new FileInputStream(file)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            certificate = cf.generateCertificate(is);
        } catch (CertificateException | IOException ex) {
            verifier.listener.reportCertificate(new CertificateMessage(ERROR, "Invalid certificate file."));
            return;
        }

        // The certificate must be signed by its own key.
        try {
            // Verifying with the certificate's own public key succeeds only if the certificate was
            // signed by the matching private key, so a certificate issued by another key is
            // reported as FAILED.
            certificate.verify(certificate.getPublicKey());
        } catch (InvalidKeyException | CertificateException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException ex) {
            verifier.listener.reportCertificate(new CertificateMessage(FAILED, ex.getMessage()));
            return;
        }

        if (certificate instanceof X509Certificate) {
            // Stored only after the signature check passes, so verifyVideos, which refuses a null
            // certificate, can run only once a certificate has been verified.
            verifier.certificate = certificate;
            // The subject principal is turned into its string form and parsed back into a Bouncy
            // Castle X500Name for the message.
            X500Name subject = new X500Name(((X509Certificate) verifier.certificate).getSubjectX500Principal().getName());
            verifier.listener.reportCertificate(new CertificateMessage(VERIFIED, "Signed by a private key corresponding to the public key.", subject));
        } else {
            verifier.listener.reportCertificate(new CertificateMessage(ERROR, "Wrong certificate, X509Certificate is required."));
        }
    }
}
