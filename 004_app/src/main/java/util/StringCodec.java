package util;

import org.bouncycastle.util.encoders.Base64;

/** Base64 text for the stored, encrypted token. */
public final class StringCodec {
    private StringCodec() {
    }

    public static byte[] encode(byte[] data) {
        return Base64.encode(data);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text);
    }
}
