package com.vallerex.utils;

import java.security.SecureRandom;
import java.util.Arrays;

/** Byte-array helpers of the SDK: hex text (upper case), padding, slicing. */
public final class BytesUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private BytesUtils() {
    }

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    public static String bytesToHex(byte[] bytes) {
        return bytesToHexString(bytes);
    }

    /** Hex text, spaces allowed, to bytes; an odd last digit is dropped. */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        String s = hex.replace(" ", "");
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /** True for a null or empty array too: no byte holds data. */
    public static boolean isByteArrayAllZero(byte[] bytes) {
        if (bytes == null) {
            return true;
        }
        for (byte b : bytes) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    /** bytes[begin, end). */
    public static byte[] subBytesFromBeginToEnd(byte[] bytes, int begin, int end) {
        return Arrays.copyOfRange(bytes, begin, end);
    }

    public static byte[] concatByteArray(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    public static byte[] padTo16Multiple(byte[] data) {
        return padToMultiple(data, 16);
    }

    /** Zero-pads data up to the next multiple of n bytes (an empty array to n). */
    public static byte[] padToMultiple(byte[] data, int n) {
        int len = data.length == 0 ? n : (data.length + n - 1) / n * n;
        return Arrays.copyOf(data, len);
    }

    public static int hexToDec(String hex) {
        return Integer.parseInt(hex.trim(), 16);
    }

    public static byte[] genRandomBytes(int length) {
        byte[] out = new byte[length];
        new SecureRandom().nextBytes(out);
        return out;
    }

    /** The first four bytes, big-endian, as an int. */
    public static int byte4ToInt(byte[] b) {
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }
}
