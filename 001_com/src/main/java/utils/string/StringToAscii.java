package utils.string;

import java.nio.charset.StandardCharsets;

/** Text as US-ASCII bytes ('?' for other characters). */
public class StringToAscii {

    public static byte[] stringToAsciiBytes(CharSequence s) {
        return s.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
