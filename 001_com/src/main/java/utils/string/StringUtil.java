package utils.string;

public class StringUtil {

    /** Equality where either side may be null; the same test as SafeCmp.equal. */
    public static boolean equal(String a, String b) {
        return SafeCmp.equal(a, b);
    }

    /** A setting that says yes ("true", "yes", "1", any case); null and anything else do not. */
    public static boolean stringIsTrue(String s) {
        return s != null && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1"));
    }

    /** A setting that says no ("false", "no", "0", any case); null and anything else do not. */
    public static boolean stringIsFalse(String s) {
        return s != null && (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equals("0"));
    }
}
