/*
 * Holds fixed byte sequences and one integer table used as command pieces. Nothing here is
 * computed, so every value is exactly as written.
 */
package app.passport.apdu;

import org.jetbrains.annotations.NotNull;

/**
 * APDU 常量定义
 */
public final class ApduConstants {

    /**
     * The constructor is private, so this is the only instance, though every field is static and
     * can be reached without it.
     */
    public static final ApduConstants INSTANCE = new ApduConstants();

    private ApduConstants() {
    }

    /**
     * Each headerTag is two bytes that start with 0x10; only the second byte varies.
     */
    @NotNull public static final byte[] headerTag2 = new byte[]{0x10, 2};
    @NotNull public static final byte[] headerTag12 = new byte[]{0x10, 12};
    @NotNull public static final byte[] headerTag5 = new byte[]{0x10, 5};
    
    // GET CHALLENGE 命令（取 8 字节随机数）
    @NotNull
    public static final byte[] readBinaryCommand = new byte[]{
            0, (byte) 0x84, 0, 0, 8
    };
    
    @NotNull public static final byte[] headerTag6 = new byte[]{0x10, 6};
    @NotNull public static final byte[] headerTag7 = new byte[]{0x10, 7};
    @NotNull public static final byte[] headerTag8 = new byte[]{0x10, 8};
    @NotNull public static final byte[] headerTag9 = new byte[]{0x10, 9};
    /**
     * The dataTag entries extend the prefix to three bytes, 0x10 0x0A, and only the last byte
     * varies.
     */
    @NotNull public static final byte[] dataTag17 = new byte[]{0x10, 0xA, 0x11};
    @NotNull public static final byte[] dataTag18 = new byte[]{0x10, 0xA, 0x12};
    @NotNull public static final byte[] dataTag19 = new byte[]{0x10, 0xA, 0x13};
    @NotNull public static final byte[] dataTag33 = new byte[]{0x10, 0xA, 0x21};
    
    /**
     * Seven entries in a fixed order that mixes two-byte and three-byte tags; timeoutValues below
     * also has seven entries.
     */
    @NotNull
    public static final byte[][] dataTagGroups = new byte[][]{
            headerTag7, headerTag8, headerTag9, dataTag17, dataTag18, dataTag19, dataTag33
    };
    
    /**
     * Seven boxed values, the same count as dataTagGroups; the first is 0x22 (34) and the last two
     * are both 0x408 (1032).
     */
    @NotNull
    public static final Integer[] timeoutValues =
            new Integer[]{0x22, 0x12, 2, 222, 0x108, 0x408, 0x408};
    
    /**
     * Three-byte sequences that share 0x10 0x03 and differ only in the final byte, 0 to 2.
     */
    @NotNull public static final byte[] selectSubCmd0 = new byte[]{0x10, 3, 0x00};
    @NotNull public static final byte[] selectSubCmd1 = new byte[]{0x10, 3, 0x01};
    @NotNull public static final byte[] selectSubCmd2 = new byte[]{0x10, 3, 0x02};
}
