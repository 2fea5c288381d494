package com.elsanor;

/**
 * A list chunk inside a RIFF file.
 */
public final class ListChunk extends Chunk {

    // List type of this chunk.
    public final ListType listType;

    public ListChunk(int size, byte[] id) {
        super(size);
        this.listType = ListType.typeOf(id);
    }
}
