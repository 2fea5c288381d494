/*
 * Mirrors the library DecodeImageType one to one, so callers can choose a head-image decode mode
 * without using the library type. Conversion works in both directions, and the code and name
 * lookups delegate to the wrapped constant.
 */
package com.chuanglan.nfc.sdk.enums;

import com.vallerex.enums.DecodeImageType;

/**
 * SDK 头像解码类型枚举
 */
public enum CLDecodeImageType {
    NO_IMAGE(DecodeImageType.NO_IMAGE),
    SERVER_DECODE(DecodeImageType.SERVER_DECODE),
    LOCAL_DECODE(DecodeImageType.LOCAL_DECODE),
    SERVER_DECODE_FINGER(DecodeImageType.SERVER_DECODE_FINGER),
    LOCAL_DECODE_FINGER(DecodeImageType.LOCAL_DECODE_FINGER),
    LOCAL_DECODE_4(DecodeImageType.LOCAL_DECODE_4);

    private final DecodeImageType original;

    CLDecodeImageType(DecodeImageType original) {
        this.original = original;
    }

    public DecodeImageType toOriginal() { return original; }

    /**
     * Scans values() and compares by identity. Returns null for null input, and also for any
     * library constant that has no wrapper here.
     */
    public static CLDecodeImageType fromOriginal(DecodeImageType type) {
        if (type == null) return null;
        for (CLDecodeImageType e : values()) {
            if (e.original == type) return e;
        }
        return null;
    }

    public int getCodeType() { return original.getCodeType(); }
    public String getCodeTypeName() { return original.getCodeTypeName(); }
}
