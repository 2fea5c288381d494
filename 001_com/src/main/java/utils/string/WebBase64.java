package utils.string;

/** Base64 that is safe in URLs and form fields: the URL alphabet ('-', '_') with padding (RFC 4648 section 5). */
public class WebBase64 {

    public static String byteArrayToBase64(byte[] dat) {
        return java.util.Base64.getUrlEncoder().encodeToString(dat);
    }

    public static byte[] base64ToByteArray(String s) {
        return java.util.Base64.getUrlDecoder().decode(s);
    }
}
