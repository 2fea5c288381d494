package com.elsanor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test input: a recorder's key and certificate (.pem), and AVI recordings signed with the key in
 * the layout the verifier reads: frames with their frame information in the movi list, and the
 * video information and signature in JUNK chunks of an INFO list.
 * main(dir) writes recorder.pem, signed.avi and tampered.avi (a frame altered after signing).
 */
public final class SignedRecordings {
    final KeyPair keys;
    final X509Certificate certificate;

    SignedRecordings(String subject, KeyPair issuerKeys) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        X500Name name = new X500Name(subject);
        Date now = new Date();
        certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, now, new Date(now.getTime() + 86400000L * 365), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA")
                        .build(issuerKeys == null ? keys.getPrivate() : issuerKeys.getPrivate())));
    }

    static SignedRecordings recorder() throws Exception {
        return new SignedRecordings("CN=Recorder 7,O=Elsanor,SERIALNUMBER=00:1A:2B:3C:4D:5E", null);
    }

    File writePem(File file) throws IOException {
        try {
            String body = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(certificate.getEncoded());
            Files.write(file.toPath(), ("-----BEGIN CERTIFICATE-----\n" + body + "\n-----END CERTIFICATE-----\n").getBytes());
        } catch (java.security.cert.CertificateEncodingException ex) {
            throw new IOException(ex);
        }
        return file;
    }

    /**
     * Writes a recording of the given frames, signed unless sign is false; altered flips one byte
     * of the first frame after signing.
     */
    File writeAvi(File file, boolean sign, boolean altered, String... frames) throws Exception {
        PrivateKey key = keys.getPrivate();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        ByteArrayOutputStream movi = new ByteArrayOutputStream();
        for (int i = 0; i < frames.length; i++) {
            byte[] frame = frames[i].getBytes();
            byte[] info = ("frame " + i + " at " + (i * 40) + " ms").getBytes();
            signature.update(frame);
            signature.update(info);
            if (altered && i == 0) {
                frame[0] ^= 1;
            }
            movi.write(chunk(ChunkKind.FRAME_C.code, frame));
            movi.write(chunk(ChunkKind.FRAME_INFO.code, info));
        }
        byte[] videoInfo = "camera=1;fps=25;codec=test".getBytes();
        signature.update(videoInfo);
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.write(chunk(ChunkKind.JUNK_GENERIC.code, concat(ChunkKind.JUNK_VIDEO_INFO.code, videoInfo)));
        if (sign) {
            info.write(chunk(ChunkKind.JUNK_GENERIC.code, concat(ChunkKind.JUNK_SIGNATURE.code, signature.sign())));
        }
        byte[] body = concat("AVI ".getBytes(), list("hdrl".getBytes(), chunk("avih".getBytes(), new byte[56])),
                list(ListType.MOVI.code, movi.toByteArray()), list(ListType.INFO.code, info.toByteArray()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(concat("RIFF".getBytes(), le(body.length), body));
        }
        return file;
    }

    private static byte[] list(byte[] type, byte[] content) throws IOException {
        return chunk("LIST".getBytes(), concat(type, content));
    }

    // A chunk: code, little-endian size, data, and a pad byte when the size is odd.
    private static byte[] chunk(byte[] code, byte[] data) throws IOException {
        return concat(code, le(data.length), data, new byte[data.length % 2]);
    }

    private static byte[] le(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        dir.mkdirs();
        SignedRecordings recorder = recorder();
        recorder.writePem(new File(dir, "recorder.pem"));
        recorder.writeAvi(new File(dir, "signed.avi"), true, false, "first frame", "second frame!", "third");
        recorder.writeAvi(new File(dir, "tampered.avi"), true, true, "first frame", "second frame!", "third");
    }
}
