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
        long remaining = size - 4;
        while (remaining > 0) {
            long skipped = is.skip(remaining);
            if (skipped <= 0) {
                if (is.read() < 0) {
                    break;
                }
                skipped = 1;
            }
            remaining -= skipped;
        }
    }
}
