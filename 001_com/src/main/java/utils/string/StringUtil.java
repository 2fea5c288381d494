package utils.string;

public class StringUtil {

    /** Equality where either side may be null; the same test as SafeCmp.equal. */
    public static boolean equal(String a, String b) {
        return SafeCmp.equal(a, b);
    }
}
