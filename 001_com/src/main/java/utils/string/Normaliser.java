package utils.string;

import java.nio.charset.StandardCharsets;

/** Text made safe for identifiers and file names. */
public class Normaliser {

    /** Keeps only letters and digits (and spaces, if asked), lower-cased if asked. */
    public static String normaliseToCharsAndDigits(String s, boolean lowerCase, boolean keepSpaces) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (Character.isLetterOrDigit(c) || (keepSpaces && c == ' ')) {
                sb.append(lowerCase ? Character.toLowerCase(c) : c);
            }
        }
        return sb.toString();
    }

    public static String removeQuotes(String s) {
        return s.replace("\"", "");
    }

    /**
     * A file-name-safe form that loses nothing: ASCII letters and digits stay, every other
     * character becomes '_' and the hex of each of its UTF-8 bytes, so different texts never
     * collide.
     */
    public static String safeWithoutNormalising(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append('_').append(HexData.byteArrayToHexString(String.valueOf(c).getBytes(StandardCharsets.UTF_8)));
            }
        }
        return sb.toString();
    }
}
