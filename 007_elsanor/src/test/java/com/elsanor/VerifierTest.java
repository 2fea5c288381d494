package com.elsanor;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VerifierTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 60000)
    public void verifiesTheChosenRecordingsAgainstTheChosenCertificate() throws Exception {
        SignedRecordings recorder = SignedRecordings.recorder();
        File pem = recorder.writePem(tmp.newFile("recorder.pem"));
        File[] videos = {
                recorder.writeAvi(tmp.newFile("signed.avi"), true, false, "first frame", "second frame!"),
                recorder.writeAvi(tmp.newFile("tampered.avi"), true, true, "first frame", "second frame!"),
                recorder.writeAvi(tmp.newFile("unsigned.avi"), false, false, "first frame"),
                new File(tmp.getRoot(), "missing.avi")};
        VerificationTable table = new VerificationTable();
        VerificationController controller = new VerificationController(table);
        VerificationPanel panel = controller.getPanel();

        controller.selectCertificate(pem);
        while (!onEdt(() -> panel.selectVideoButton.isEnabled())) Thread.sleep(20);
        String certificateText = onEdt(() -> ((JLabel) panel.getComponent(0)).getText());
        assertTrue(certificateText, certificateText.matches(".*Recorder 7.*Elsanor.*00:1A:2B:3C:4D:5E.*"));

        controller.selectVideoFiles(videos);
        String summary;
        while (!(summary = onEdt(() -> ((JLabel) panel.getComponent(2)).getText())).contains("failed")) Thread.sleep(20);
        assertTrue(summary, summary.contains("on 3 files out of 4"));
        List<String> rows = onEdt(() -> {
            List<String> r = new ArrayList<>();
            for (int i = 0; i < table.getRowCount(); i++) r.add(table.getModel().getValueAt(i, 1).toString());
            return r;
        });
        assertTrue(rows.get(0), rows.get(0).startsWith("VERIFIED"));
        assertTrue(rows.get(1), rows.get(1).startsWith("FAILED"));
        assertEquals("ERROR: Missing signature information.", rows.get(2));
        assertEquals("ERROR: Avi file " + videos[3] + " does not exist.", rows.get(3));
    }

    @Test(timeout = 60000)
    public void acceptsOnlyReadableSelfSignedCertificates() throws Exception {
        SignedRecordings issuer = SignedRecordings.recorder();
        File other = new SignedRecordings("CN=Other", issuer.keys).writePem(tmp.newFile("other.pem"));
        File garbage = tmp.newFile("garbage.pem");
        Files.write(garbage.toPath(), "not a certificate".getBytes());

        assertEquals(VerificationStatus.FAILED, certificateResult(other).status);
        CertificateMessage unreadable = certificateResult(garbage);
        assertEquals(VerificationStatus.ERROR, unreadable.status);
        assertEquals("Invalid certificate file.", unreadable.message);
        try {
            new CertificateVerifier(null).verifyVideos(new File[0]);
            fail("videos were verified without a certificate");
        } catch (IllegalStateException expected) {
            assertEquals("No certificate loaded. Call verifyCertificate() first!", expected.getMessage());
        }
    }

    @Test(timeout = 60000)
    public void verifiesARecordingReadFromAStream() throws Exception {
        SignedRecordings recorder = SignedRecordings.recorder();
        File video = recorder.writeAvi(tmp.newFile("signed.avi"), true, false, "first frame", "second frame!");
        List<String> results = new ArrayList<>();
        byte[] data = Files.readAllBytes(video.toPath());
        // This stream's available() is 0 although the whole recording follows.
        try (InputStream is = Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream(data)))) {
            new VideoSignatureVerifier(new VerificationCallback() {
                public void reportError(String message) { results.add("ERROR: " + message); }
                public void reportResult(boolean match, String message) { results.add(match + ": " + message); }
            }, recorder.certificate).verify(is);
        }
        assertEquals(Arrays.asList("true: Video data match with the signature and the certificate."), results);
    }

    /** The last message of verifying the certificate file, after PROGRESS. */
    private static CertificateMessage certificateResult(File pem) throws Exception {
        BlockingQueue<CertificateMessage> messages = new LinkedBlockingQueue<>();
        new CertificateVerifier(new VerificationListener() {
            public void reportCertificate(CertificateMessage msg) { messages.add(msg); }
            public void reportVideo(VideoMessage msg) { }
        }).verifyCertificate(pem);
        assertEquals(VerificationStatus.PROGRESS, messages.poll(30, TimeUnit.SECONDS).status);
        return messages.poll(30, TimeUnit.SECONDS);
    }

    private static <T> T onEdt(java.util.concurrent.Callable<T> call) throws Exception {
        List<T> result = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.add(call.call());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        return result.get(0);
    }
}
