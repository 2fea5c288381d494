package com.elsanor;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Checks that a video has been signed with a certain certificate.
 * The result of verify() is reported to the callback.
 */
public class VideoSignatureVerifier implements VideoDataSink {

    private final VerificationCallback callback;
    private final Certificate certificate;

    private Signature signature;
    private byte[] videoData;
    private byte[] signatureData;

    public VideoSignatureVerifier(VerificationCallback callback, Certificate certificate) {
        this.callback = callback;
        this.certificate = certificate;
    }

    /**
     * Verify the signature of the video.
     */
    public final void verify(InputStream is) {
        Security.addProvider(new BouncyCastleProvider());

        try {
            // Create a signature object and initialize it for verification
            // with the public key of the certificate.
            signature = Signature.getInstance("SHA256WithRSAEncryption", "BC");
            signature.initVerify(certificate.getPublicKey());
        } catch (NoSuchAlgorithmException ex) {
            callback.reportError(ex.getMessage());
            return;
        } catch (NoSuchProviderException ex) {
            callback.reportError(ex.getMessage());
            return;
        } catch (InvalidKeyException ex) {
            callback.reportError(ex.getMessage());
            return;
        }

        // Parses the chunks as they are read from the stream.
        try {
            ChunkParser parser = new ChunkParser(this);
            parser.parse(is);
        } catch (IOException ex) {
            callback.reportError(ex.getMessage());
            return;
        } catch (Exception ex) {
            callback.reportError(ex.getMessage());
            return;
        }

        // The video file should contain the right chunks.
        if (videoData == null) {
            callback.reportError("Missing video information.");
            return;
        }

        if (signatureData == null) {
            callback.reportError("Missing signature information.");
            return;
        }

        // Append the video information after the frame data.
        try {
            signature.update(videoData);
        } catch (SignatureException ex) {
            callback.reportError(ex.getMessage());
            return;
        }

        // Verify the signature
        try {
            if (signature.verify(signatureData)) {
                callback.reportResult(true, "Video data match with the signature and the certificate.");
            } else {
                callback.reportResult(false, "Video data do not match with the signature and the certificate.");
            }
        } catch (SignatureException ex) {
            callback.reportError(ex.getMessage());
        }
    }

    // ---------------------------------------------------------------- VideoDataSink

    @Override
    public final void setVideoData(byte[] data) {
        this.videoData = data;
    }

    @Override
    public final void setSignature(byte[] data) {
        this.signatureData = data;
    }

    @Override
    public final void addFrame(byte[] data) {
        try {
            signature.update(data);
        } catch (SignatureException ex) {
            callback.reportError(ex.getMessage());
        }
    }

    @Override
    public final void addFrameInfo(byte[] data) {
        try {
            signature.update(data);
        } catch (SignatureException ex) {
            callback.reportError(ex.getMessage());
        }
    }

    // ---------------------------------------------------------------- Helpers

    public static int readLittleEndianInt(InputStream is) throws IOException {
        byte data[] = readFourCc(is);
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public static byte[] readFourCc(InputStream is) throws IOException {
        byte data[] = new byte[4];
        try {
            new DataInputStream(is).readFully(data);
        } catch (EOFException ex) {
            // Only at the end of the stream are missing bytes left zero; nothing follows them.
        }
        return data;
    }
}
