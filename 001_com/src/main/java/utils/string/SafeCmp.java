package utils.string;

import java.util.Arrays;

/** Comparisons where either side may be null (two nulls are equal). */
public class SafeCmp {

    public static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equal(String[] a, String[] b) {
        return Arrays.equals(a, b);
    }

    public static boolean nequal(String a, String b) {
        return !equal(a, b);
    }

    public static boolean nequal(String[] a, String[] b) {
        return !equal(a, b);
    }
}
