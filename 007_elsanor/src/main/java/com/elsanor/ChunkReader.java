package com.elsanor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads a RIFF file chunk.
 */
public final class ChunkReader {
    private static final byte[] riffTag = "RIFF".getBytes();
    private static final byte[] listTag = "LIST".getBytes();

    // Extract the chunk from the stream.
    public static Chunk readChunk(InputStream is) throws IOException {
        Chunk chunk;

        byte[] chunkId = VideoSignatureVerifier.readFourCc(is);

        // Check the type of chunk.
        if (Arrays.equals(riffTag, chunkId)) {
            // This is the RIFF type of the file, extract the data.
            chunk = new RiffChunk(VideoSignatureVerifier.readLittleEndianInt(is));
            // Read the form type, which is not used.
            VideoSignatureVerifier.readFourCc(is);
        } else if (Arrays.equals(listTag, chunkId)) {
            // This is the LIST type of the file, extract the data.
            chunk = new ListChunk(VideoSignatureVerifier.readLittleEndianInt(is), VideoSignatureVerifier.readFourCc(is));
        } else {
            // As the type of data cannot be inferred, extract the data as a
            // DataChunk.
            chunk = new DataChunk(chunkId, VideoSignatureVerifier.readLittleEndianInt(is), is);
        }

        // In RIFF files the size of a chunk should be even, some chunks
        // have an extra byte appended without counting it.
        int padding = chunk.size % 2;
        if (padding > 0) {
            // Ignore the padding.
            is.read();
        }

        return chunk;
    }
}
