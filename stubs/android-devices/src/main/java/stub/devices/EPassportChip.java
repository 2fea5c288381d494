/*
 * Stands in for an ePassport chip: the ICAO Doc 9303 LDS1 applet with Basic Access Control and no PACE (no
 * EF.CardAccess). It answers the APDUs a reader sends as a card would: SELECT, GET CHALLENGE, EXTERNAL AUTHENTICATE
 * and READ BINARY; the data groups are readable only after BAC, through secure messaging. The BAC keys come from
 * the chip's own MRZ through JMRTD's Util; mutual authentication and secure messaging (3DES-CBC with a zero IV,
 * ISO 9797-1 MAC algorithm 3, padding method 2, send sequence counter) are done here on the card side after ICAO 9303
 * part 11. issue() personalises a chip with EF.COM, DG1, DG2 and an EF.SOD made with JMRTD's LDS classes.
 */
package stub.devices;

import com.vallerex.talvadex.interfaces.SendAPDUCallback;

import net.sf.scuba.data.Gender;
import net.sf.scuba.smartcards.CommandAPDU;

import org.jmrtd.Util;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EPassportChip implements SendAPDUCallback {
    private static final byte[] LDS_AID = {(byte) 0xA0, 0, 0, 2, 0x47, 0x10, 1};

    private final Map<Integer, byte[]> files;
    private final byte[] kEnc;
    private final byte[] kMac;
    private final SecureRandom random = new SecureRandom();
    private boolean appletSelected;
    private byte[] selected;
    private byte[] rndIcc;
    /** Session keys and send sequence counter; null until BAC succeeds. */
    private byte[] ksEnc, ksMac, ssc;

    /** A chip whose applet holds {@code files} (file ID to contents), with the BAC keys of the given MRZ fields. */
    public EPassportChip(String documentNumber, String dateOfBirth, String dateOfExpiry, Map<Integer, byte[]> files)
            throws GeneralSecurityException {
        byte[] seed = Util.computeKeySeed(documentNumber, dateOfBirth, dateOfExpiry, "SHA-1", true);
        this.kEnc = Util.deriveKey(seed, Util.ENC_MODE).getEncoded();
        this.kMac = Util.deriveKey(seed, Util.MAC_MODE).getEncoded();
        this.files = files;
    }

    /** Personalises a chip: EF.COM, DG1 (the MRZ), DG2 (one JPEG face) and EF.SOD signed with the DS key. */
    public static EPassportChip issue(MRZInfo mrz, byte[] faceJpeg, int width, int height, PrivateKey dsKey,
                                      X509Certificate dsCert) throws Exception {
        byte[] dg1 = new DG1File(mrz).getEncoded();
        FaceImageInfo face = new FaceImageInfo(Gender.UNSPECIFIED, FaceImageInfo.EyeColor.UNSPECIFIED, 0,
                FaceImageInfo.HAIR_COLOR_UNSPECIFIED, FaceImageInfo.EXPRESSION_UNSPECIFIED, new int[3], new int[3],
                FaceImageInfo.FACE_IMAGE_TYPE_BASIC, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
                FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0, new FaceImageInfo.FeaturePoint[0], width,
                height, new ByteArrayInputStream(faceJpeg), faceJpeg.length, FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        byte[] dg2 = new DG2File(Collections.singletonList(new FaceInfo(Collections.singletonList(face)))).getEncoded();
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        Map<Integer, byte[]> hashes = new HashMap<>();
        hashes.put(1, sha256.digest(dg1));
        hashes.put(2, sha256.digest(dg2));
        Map<Integer, byte[]> files = new HashMap<>();
        files.put(0x011E, new COMFile("1.7", "4.0.0", new int[]{0x61, 0x75}).getEncoded());
        files.put(0x0101, dg1);
        files.put(0x0102, dg2);
        files.put(0x011D, new SODFile("SHA-256", "SHA256withRSA", hashes, dsKey, dsCert).getEncoded());
        return new EPassportChip(mrz.getDocumentNumber(), mrz.getDateOfBirth(), mrz.getDateOfExpiry(), files);
    }

    @Override
    public byte[] sendAPDUWithReturn(byte[] apdu, long timeout) {
        return transceive(apdu);
    }

    /** One command APDU in, its response APDU (data and status word) out. */
    public synchronized byte[] transceive(byte[] apdu) {
        try {
            CommandAPDU command = new CommandAPDU(apdu);
            if (ssc == null) {
                return process(command);
            }
            if ((command.getCLA() & 0x0C) != 0x0C) {
                ksEnc = ksMac = ssc = null; // a plain command ends secure messaging
                return process(command);
            }
            CommandAPDU plain = unwrap(command);
            if (plain == null) {
                ksEnc = ksMac = ssc = null;
                return sw(0x6988);
            }
            return wrap(process(plain));
        } catch (Exception e) {
            return sw(0x6F00);
        }
    }

    private byte[] process(CommandAPDU c) throws GeneralSecurityException {
        switch (c.getINS()) {
            case 0xA4:
                return select(c);
            case 0x84:
                if (!appletSelected) return sw(0x6985);
                rndIcc = new byte[8];
                random.nextBytes(rndIcc);
                return concat(rndIcc, sw(0x9000));
            case 0x82:
                return externalAuthenticate(c.getData());
            case 0xB0:
                return readBinary(c);
            default:
                return sw(0x6D00);
        }
    }

    private byte[] select(CommandAPDU c) {
        byte[] data = c.getData();
        if (c.getP1() == 0x04) {
            appletSelected = Arrays.equals(data, LDS_AID);
            selected = null;
            ksEnc = ksMac = ssc = null;
            return sw(appletSelected ? 0x9000 : 0x6A82);
        }
        if (data.length != 2 || !appletSelected) return sw(0x6A82);
        byte[] file = files.get(((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
        if (file == null) return sw(0x6A82);
        if (ssc == null) return sw(0x6982);
        selected = file;
        return sw(0x9000);
    }

    private byte[] readBinary(CommandAPDU c) {
        if (ssc == null) return sw(0x6982);
        if (selected == null) return sw(0x6986);
        int offset = ((c.getP1() & 0x7F) << 8) | c.getP2();
        if (offset > selected.length) return sw(0x6B00);
        int length = Math.min(c.getNe() == 0 ? 256 : c.getNe(), selected.length - offset);
        return concat(Arrays.copyOfRange(selected, offset, offset + length), sw(0x9000));
    }

    /** ICAO 9303-11 4.3: checks the terminal's cryptogram and MAC and answers with the chip's own. */
    private byte[] externalAuthenticate(byte[] data) throws GeneralSecurityException {
        byte[] challenge = rndIcc;
        rndIcc = null;
        if (challenge == null || data.length != 40) return sw(0x6985);
        byte[] eIfd = Arrays.copyOf(data, 32);
        if (!Arrays.equals(mac(kMac, pad(eIfd)), Arrays.copyOfRange(data, 32, 40))) return sw(0x6300);
        byte[] s = des3(Cipher.DECRYPT_MODE, kEnc, eIfd);
        if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), challenge)) return sw(0x6300);
        byte[] rndIfd = Arrays.copyOf(s, 8);
        byte[] kIcc = new byte[16];
        random.nextBytes(kIcc);
        byte[] eIcc = des3(Cipher.ENCRYPT_MODE, kEnc, concat(challenge, rndIfd, kIcc));
        byte[] seed = new byte[16];
        for (int i = 0; i < 16; i++) seed[i] = (byte) (s[16 + i] ^ kIcc[i]);
        ksEnc = Util.deriveKey(seed, Util.ENC_MODE).getEncoded();
        ksMac = Util.deriveKey(seed, Util.MAC_MODE).getEncoded();
        ssc = concat(Arrays.copyOfRange(challenge, 4, 8), Arrays.copyOfRange(rndIfd, 4, 8));
        return concat(eIcc, mac(kMac, pad(eIcc)), sw(0x9000));
    }

    /** The plain command inside a protected one (DO'87' data, DO'97' Le, DO'8E' MAC), or null on a bad MAC. */
    private CommandAPDU unwrap(CommandAPDU c) throws GeneralSecurityException {
        byte[] body = c.getData();
        byte[] do87 = null, do97 = null, do8e = null, cryptogram = null;
        for (int i = 0; i < body.length; ) {
            int tag = body[i] & 0xFF, start = i + 1, len = body[start] & 0xFF, lenBytes = 1;
            if (len > 0x80) {
                lenBytes += len & 0x7F;
                len = 0;
                for (int k = start + 1; k < start + lenBytes; k++) len = (len << 8) | (body[k] & 0xFF);
            }
            byte[] whole = Arrays.copyOfRange(body, i, start + lenBytes + len);
            byte[] value = Arrays.copyOfRange(whole, whole.length - len, whole.length);
            if (tag == 0x87) {
                do87 = whole;
                cryptogram = Arrays.copyOfRange(value, 1, len); // after the padding-content indicator 01
            } else if (tag == 0x97) do97 = whole;
            else if (tag == 0x8E) do8e = value;
            i = start + lenBytes + len;
        }
        increment(ssc);
        byte[] header = pad(new byte[]{(byte) c.getCLA(), (byte) c.getINS(), (byte) c.getP1(), (byte) c.getP2()});
        byte[] macInput = concat(ssc, header, do87 == null ? new byte[0] : do87, do97 == null ? new byte[0] : do97);
        if (do8e == null || !Arrays.equals(mac(ksMac, pad(macInput)), do8e)) return null;
        byte[] data = new byte[0];
        if (cryptogram != null) data = unpad(des3(Cipher.DECRYPT_MODE, ksEnc, cryptogram));
        int ne = 0;
        if (do97 != null) for (int k = 2; k < do97.length; k++) ne = (ne << 8) | (do97[k] & 0xFF);
        if (do97 != null && ne == 0) ne = do97.length > 3 ? 65536 : 256;
        return new CommandAPDU(c.getCLA() & ~0x0C, c.getINS(), c.getP1(), c.getP2(), data, ne);
    }

    /** The protected response: DO'87' (encrypted data), DO'99' (status word), DO'8E' (MAC), status word. */
    private byte[] wrap(byte[] response) throws GeneralSecurityException {
        byte[] data = Arrays.copyOf(response, response.length - 2);
        byte[] status = Arrays.copyOfRange(response, response.length - 2, response.length);
        byte[] do87 = new byte[0];
        if (data.length > 0) {
            byte[] value = concat(new byte[]{1}, des3(Cipher.ENCRYPT_MODE, ksEnc, pad(data)));
            do87 = concat(new byte[]{(byte) 0x87}, berLength(value.length), value);
        }
        byte[] do99 = concat(new byte[]{(byte) 0x99, 2}, status);
        increment(ssc);
        byte[] mac = mac(ksMac, pad(concat(ssc, do87, do99)));
        return concat(do87, do99, new byte[]{(byte) 0x8E, 8}, mac, status);
    }

    private static byte[] berLength(int length) {
        if (length < 0x80) return new byte[]{(byte) length};
        if (length < 0x100) return new byte[]{(byte) 0x81, (byte) length};
        return new byte[]{(byte) 0x82, (byte) (length >> 8), (byte) length};
    }

    private static void increment(byte[] counter) {
        for (int i = counter.length - 1; i >= 0 && ++counter[i] == 0; i--) ;
    }

    private static byte[] des3(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 24), "DESede"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    /** ISO 9797-1 MAC algorithm 3 (retail MAC) over already padded data: DES-CBC with K1, then K2 and K1 on the last block. */
    private static byte[] mac(byte[] key, byte[] padded) throws GeneralSecurityException {
        Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
        byte[] chain = des.doFinal(padded);
        byte[] h = Arrays.copyOfRange(chain, chain.length - 8, chain.length);
        Cipher ecb = Cipher.getInstance("DES/ECB/NoPadding");
        ecb.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 8, 8, "DES"));
        h = ecb.doFinal(h);
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
        return ecb.doFinal(h);
    }

    /** ISO 9797-1 padding method 2: 0x80, then zeros up to a multiple of 8 bytes. */
    private static byte[] pad(byte[] data) {
        byte[] out = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        out[data.length] = (byte) 0x80;
        return out;
    }

    private static byte[] unpad(byte[] data) {
        int end = data.length - 1;
        while (end > 0 && data[end] == 0) end--;
        return Arrays.copyOf(data, end);
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
