/*
 * Holds fixed byte templates and an uneven key table for reader commands; callers read each value
 * straight from its static field.
 */
package app.card.reader2;

import org.jetbrains.annotations.NotNull;

/**
 * APDU 命令模板
 */
public final class ApduTemplates {

    /**
     * The constructor is private, so this is the only instance, although every field is static
     * anyway.
     */
    public static final ApduTemplates INSTANCE = new ApduTemplates();

    private ApduTemplates() {
    }

    /**
     * Same six-byte length as selectCommandTemplate; the two differ only at index 3 (255 vs 0) and
     * index 5 (118 vs 0).
     */
    @NotNull
    public static final byte[] selectWithPadding = new byte[]{
            5, 0, 99, (byte) 255, 20, 118
    };
    
    @NotNull
    public static final byte[] selectCommandTemplate = new byte[]{
            5, 0, 99, 0, 20, 0
    };
    
    @NotNull
    public static final byte[] verifyHeader = new byte[]{
            0, 111
    };
    
    @NotNull
    public static final byte[] readHeader = new byte[]{
            2, 0, 110
    };
    
    /**
     * Rows have lengths 2, 3, 6 and 6, so callers cannot assume a fixed width; the last two rows
     * are equal.
     */
    @NotNull
    public static final Integer[][] keyTable = new Integer[][]{
            {64, 214},
            {64, 160, 96},
            {64, 210, 210, 210, 210, 184},
            {64, 210, 210, 210, 210, 184}
    };
    
    // 与 macInitAlt 仅第 4 字节不同（1 / 0）
    @NotNull
    public static final byte[] macInitBytes = new byte[]{
            (byte) 170, 4, (byte) 149, 1, 20, (byte) 212
    };
    
    @NotNull
    public static final byte[] macInitAlt = new byte[]{
            (byte) 170, 4, (byte) 149, 0, 20, (byte) 212
    };
}
