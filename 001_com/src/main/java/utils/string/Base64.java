package utils.string;

/** Base64 with the standard alphabet and padding (RFC 4648 section 4). */
public class Base64 {

    public static String byteArrayToBase64(byte[] dat) {
        return java.util.Base64.getEncoder().encodeToString(dat);
    }

    public static byte[] base64ToByteArray(String s) {
        return java.util.Base64.getDecoder().decode(s);
    }
}
