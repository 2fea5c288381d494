package com.elsanor;

/**
 * Status for the {@link ChunkParser}.
 */
enum ParserState {
    PROCESSING_RIFF_ROOT,
    PROCESSING_LIST_INFO,
    PROCESSING_LIST_MOVI;

    // Returns a copy of the enum constants.
    public static ParserState[] copyValues() {
        return values().clone();
    }
}
