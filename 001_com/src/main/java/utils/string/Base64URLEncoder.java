package utils.string;

/** base64url without padding (RFC 4648 section 5), as JSON web signatures use it. */
public class Base64URLEncoder {

    public static String byteArrayToBase64(byte[] dat) {
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(dat);
    }
}
