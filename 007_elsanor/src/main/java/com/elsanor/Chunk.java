package com.elsanor;

import java.io.IOException;
import java.io.InputStream;

/**
 * A RIFF file chunk.
 */
public abstract class Chunk {
    // Size of the chunk.
    public final int size;

    public Chunk(int size) {
        this.size = size;
    }

    /**
     * Skip this chunk.
     */
    public void skipData(InputStream is) throws IOException {
        // Skip the remaining bytes in the chunk; its four-byte type has
        // already been read.
        is.skip(size - 4);
    }
}
