package com.elsanor;

import java.io.File;
import java.security.cert.Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Verifies video files using a certificate.
 */
public final class CertificateVerifier {

    private ExecutorService certificateExecutor;
    private ExecutorService videoExecutor;

    final VerificationListener listener;
    Certificate certificate;

    public CertificateVerifier(VerificationListener listener) {
        this.listener = listener;
    }

    /**
     * Sets a certificate file and creates and schedules a new task.
     */
    public final synchronized void verifyCertificate(File file) {
        if (certificateExecutor != null) {
            throw new IllegalStateException("Certificate already set. Call cancelCertificateTasks() first!");
        }

        certificateExecutor = Executors.newFixedThreadPool(1);

        // Create a new task for loading the certificate.
        final Runnable certificateTask = new CertificateTask(this, file);

        // Add the task to the executor. Certificate and video tasks use
        // separate executors so each can be cancelled on its own.
        certificateExecutor.execute(certificateTask);
        certificateExecutor.shutdown();
    }

    /**
     * Checks that a certificate is loaded and creates new video processing
     * tasks.
     */
    public final synchronized void verifyVideos(File[] files) {
        if (videoExecutor != null) {
            throw new IllegalStateException("Video files already set. Call cancelVideoTasks() first!");
        }

        if (certificate == null) {
            throw new IllegalStateException("No certificate loaded. Call verifyCertificate() first!");
        }

        videoExecutor = Executors.newFixedThreadPool(4);

        // Sequentially create new tasks. Use an index to retrieve information
        // about the current file below.
        for (int i = 0; i < files.length; i++) {
            final Runnable task = new VideoTask(this, i, files[i]);
            videoExecutor.execute(task);
        }
        videoExecutor.shutdown();
    }

    /**
     * Clears the certificate executor.
     */
    public final synchronized void cancelCertificateTasks() {
        if (certificateExecutor != null) {
            certificateExecutor.shutdownNow();
        }
        certificateExecutor = null;
    }

    /**
     * Clears the video executor.
     */
    public final synchronized void cancelVideoTasks() {
        if (videoExecutor != null) {
            videoExecutor.shutdownNow();
        }
        videoExecutor = null;
    }
}
