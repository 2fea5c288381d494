package utils.string;

import java.nio.charset.StandardCharsets;

/** Bytes as lower-case hexadecimal text (two digits a byte), and text as the hex of its UTF-8 bytes. */
public class HexData {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String byteArrayToHexString(byte[] dat) {
        char[] c = new char[dat.length * 2];
        for (int i = 0; i < dat.length; i++) {
            c[2 * i] = DIGITS[(dat[i] >> 4) & 0xf];
            c[2 * i + 1] = DIGITS[dat[i] & 0xf];
        }
        return new String(c);
    }

    /** Reads either case; an odd length or a non-hex digit throws NumberFormatException. */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex.length() % 2 != 0) {
            throw new NumberFormatException("Odd length hex string");
        }
        byte[] dat = new byte[hex.length() / 2];
        for (int i = 0; i < dat.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new NumberFormatException("Not hex: " + hex.substring(2 * i, 2 * i + 2));
            }
            dat[i] = (byte) ((hi << 4) | lo);
        }
        return dat;
    }

    public static String stringToHexString(String s) {
        return byteArrayToHexString(s.getBytes(StandardCharsets.UTF_8));
    }

    public static String hexStringToString(String hex) {
        return new String(hexStringToByteArray(hex), StandardCharsets.UTF_8);
    }
}
