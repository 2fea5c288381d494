/*
 * Stands in for a second-generation resident ID card read over NFC type B (a ShadowNfcB.Card). It holds its UID,
 * the DN file 6002 (32 bytes), the issuer file 6011 (214 bytes), the text file 6012 (256 bytes of UCS-2LE fields:
 * name, sex code, nation code, birth date, address, ID number, issuing authority, validity start and end), the photo
 * file 6013 (1024 bytes) and the fingerprint file 6021 (1024 bytes, zeros without fingerprints), and a 16-byte
 * card key (3DES) that the issuer derives from the DN. Commands: 00 36 UID; 00 A4 select; 80 B0 read binary at
 * P1P2 for Le bytes (files other than 6002 only after external authentication); 00 84 get challenge (8 random
 * bytes); 00 88 internal authenticate (the last 8 bytes of its data, after the two-byte prefix F0 00, encrypted with
 * the card key); 00 82 external authenticate (its last 8 bytes must be the last challenge encrypted with the card
 * key). Bytes after a command's Lc data (the check byte and padding of a frame relayed from the decoding server)
 * are ignored. Each answer ends with the status word and one closing byte 00, the footer the reader code unframes.
 */
package stub.devices;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class IdCardEmulator implements ShadowNfcB.Card {
    private static final int[] FIELD_CHARS = {15, 1, 2, 8, 35, 18, 15, 8, 8};
    private final byte[] uid;
    private final byte[] key;
    private final Map<Integer, byte[]> files = new HashMap<>();
    private byte[] selected;
    private byte[] challenge;
    private boolean authenticated;

    /** [fields]: name, sex code, nation code, birth date, address, ID number, authority, start, end. */
    public IdCardEmulator(byte[] uid, byte[] dn, byte[] key, String[] fields, byte[] photo, byte[] fingerprint) {
        this.uid = uid;
        this.key = key;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int i = 0; i < FIELD_CHARS.length; i++) {
            text.writeBytes(String.format("%-" + FIELD_CHARS[i] + "s", fields[i]).getBytes(StandardCharsets.UTF_16LE));
        }
        files.put(0x6002, dn);
        files.put(0x6011, Arrays.copyOf(concat(dn, uid), 214));
        files.put(0x6012, Arrays.copyOf(text.toByteArray(), 256));
        files.put(0x6013, photo);
        files.put(0x6021, fingerprint == null ? new byte[1024] : fingerprint);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** 3DES (two keys, ECB) of an 8-byte block under a 16-byte key. */
    public static byte[] encrypt(byte[] key, byte[] block) {
        try {
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"));
            return c.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] answer(byte[] body, int sw) {
        return concat(body, new byte[] {(byte) (sw >> 8), (byte) sw, 0});
    }

    @Override
    public synchronized byte[] transceive(byte[] c) {
        int ins = c[1] & 0xFF;
        int p = ((c[2] & 0xFF) << 8) | (c[3] & 0xFF);
        int n = c.length > 4 ? c[4] & 0xFF : 0;
        byte[] data = c.length >= 5 + n ? Arrays.copyOfRange(c, 5, 5 + n) : new byte[0];
        byte[] last8 = Arrays.copyOfRange(data, Math.max(0, data.length - 8), data.length);
        switch (ins) {
            case 0x36:
                return answer(uid, 0x9000);
            case 0xA4: {
                byte[] file = files.get(((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
                selected = file;
                return answer(new byte[0], file == null ? 0x6A82 : 0x9000);
            }
            case 0xB0: {
                if (selected == null) return answer(new byte[0], 0x6986);
                if (selected != files.get(0x6002) && !authenticated) return answer(new byte[0], 0x6982);
                int len = n == 0 ? 256 : n;
                if (p + len > selected.length) return answer(new byte[0], 0x6B00);
                return answer(Arrays.copyOfRange(selected, p, p + len), 0x9000);
            }
            case 0x84:
                challenge = new byte[8];
                new SecureRandom().nextBytes(challenge);
                authenticated = false;
                return answer(challenge, 0x9000);
            case 0x88:
                return answer(encrypt(key, last8), 0x9000);
            case 0x82:
                authenticated = challenge != null && Arrays.equals(last8, encrypt(key, challenge));
                challenge = null;
                return answer(new byte[0], authenticated ? 0x9000 : 0x6300);
            default:
                return answer(new byte[0], 0x6D00);
        }
    }
}
