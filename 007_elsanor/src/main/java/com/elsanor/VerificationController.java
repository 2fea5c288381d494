package com.elsanor;

import java.io.File;

import javax.swing.SwingUtilities;

import com.elsanor.waver.ui.swing.SelectionHandler;

/**
 * Joins the panel and table to the CertificateVerifier: a chosen certificate is verified, and once
 * it is, the chosen videos are verified against it. Results arrive on the verifier's threads and
 * are shown on the Swing thread.
 */
final class VerificationController implements SelectionHandler, VerificationListener {
    private final VerificationPanel panel;
    private final VerificationTable table;
    private final CertificateVerifier verifier = new CertificateVerifier(this);

    // The rows and the summary of the current video selection; null when there is none.
    private VideoStatusLabelUpdater[] items;
    private SummaryLabelUpdater summary;

    VerificationController(VerificationTable table) {
        this.table = table;
        this.panel = new VerificationPanel(this);
    }

    VerificationPanel getPanel() {
        return panel;
    }

    // ---------------------------------------------------------------- SelectionHandler

    @Override
    public final void selectCertificate(File file) {
        panel.disableVideoSelection();
        verifier.cancelCertificateTasks();
        verifier.certificate = null;
        verifier.verifyCertificate(file);
    }

    @Override
    public final void selectVideoFiles(File[] files) {
        items = new VideoStatusLabelUpdater[files.length];
        for (int i = 0; i < files.length; i++) {
            items[i] = new VideoStatusLabelUpdater(files[i].getName());
        }
        summary = new SummaryLabelUpdater(files.length);
        table.setItems(items);
        panel.updateFilesLabel(new FilesLabelUpdater(
                files.length == 1 ? files[0].getName() : files.length + " files selected"));
        panel.updateSummaryLabel(summary);
        panel.showClearButton();
        verifier.verifyVideos(files);
    }

    @Override
    public final void clearSelection() {
        verifier.cancelVideoTasks();
        items = null;
        summary = null;
        table.clear();
        panel.resetSelection();
    }

    // ---------------------------------------------------------------- VerificationListener

    @Override
    public final void reportCertificate(final CertificateMessage msg) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                panel.updateCertificateLabel(new CertificateLabelUpdater(msg));
                if (msg.status == VerificationStatus.VERIFIED) {
                    panel.enableVideoSelection();
                }
            }
        });
    }

    @Override
    public final void reportVideo(final VideoMessage msg) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // A message from a selection that has since been cleared is dropped.
                if (items == null || msg.index >= items.length) {
                    return;
                }
                items[msg.index].setResult(msg);
                summary.recordResult(msg);
                table.updateRow(msg.index);
                panel.updateSummaryLabel(summary);
            }
        });
    }
}
