/*
 * Wraps the library ReadCardType one to one (plain NFC and NFC passport reads), converts in both
 * directions, and delegates code and name to the wrapped constant.
 */
package com.chuanglan.nfc.sdk.enums;

import com.vallerex.enums.ReadCardType;

/**
 * SDK 读卡类型枚举
 */
public enum CLReadCardType {
    NFC(ReadCardType.NFC),
    NFC_PASSPORT(ReadCardType.NFC_PASSPORT);

    private final ReadCardType original;

    CLReadCardType(ReadCardType original) {
        this.original = original;
    }

    public ReadCardType toOriginal() { return original; }

    /**
     * Returns null when the type is null or has no counterpart here.
     */
    public static CLReadCardType fromOriginal(ReadCardType type) {
        if (type == null) return null;
        for (CLReadCardType e : values()) {
            if (e.original == type) return e;
        }
        return null;
    }

    public int getCodeType() { return original.getCodeType(); }
    public String getCodeTypeName() { return original.getCodeTypeName(); }
}
