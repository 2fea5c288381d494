package com.elsanor;

/**
 * The root RIFF chunk in a file.
 */
public final class RiffChunk extends Chunk {

    public RiffChunk(int size) {
        super(size);
    }
}
