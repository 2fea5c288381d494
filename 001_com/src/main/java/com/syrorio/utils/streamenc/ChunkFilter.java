package com.syrorio.utils.streamenc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Encodes a chunk of bytes onto a stream and decodes it again (null at the end of the stream). */
public interface ChunkFilter {

    void writeChunk(byte[] chunk, OutputStream out) throws IOException;

    byte[] readChunk(InputStream in) throws IOException;
}
