package com.elsanor;

import java.util.Arrays;

/**
 * Kinds of RIFF data chunks, each with its four-character code. JUNK and the frame codes are the
 * standard AVI ones; video information, signature and frame information are the recorder's own.
 * Video information and signature come wrapped in a JUNK chunk whose data starts with their code.
 */
public enum ChunkKind {
    JUNK_GENERIC("JUNK"),
    JUNK_VIDEO_INFO("VINF"),
    JUNK_SIGNATURE("VSIG"),
    FRAME("00db"),
    FRAME_C("00dc"),
    FRAME_INFO("FINF"),
    // Any other chunk.
    UNKNOWN(null);

    // The four-character code; null for UNKNOWN.
    final byte[] code;

    ChunkKind(String code) {
        this.code = code == null ? null : code.getBytes();
    }

    public static ChunkKind kindOf(byte[] id) {
        for (ChunkKind kind : values()) {
            if (kind.code != null && Arrays.equals(kind.code, id)) {
                return kind;
            }
        }
        return UNKNOWN;
    }
}
