package com.elsanor;

import java.util.Arrays;

/**
 * Types of RIFF LIST chunks, by their four-character code.
 */
public enum ListType {
    INFO("INFO"),
    MOVI("movi"),
    // Any other list, such as hdrl.
    OTHER(null);

    // The four-character code; null for OTHER.
    final byte[] code;

    ListType(String code) {
        this.code = code == null ? null : code.getBytes();
    }

    public static ListType typeOf(byte[] id) {
        for (ListType type : values()) {
            if (type.code != null && Arrays.equals(type.code, id)) {
                return type;
            }
        }
        return OTHER;
    }
}
