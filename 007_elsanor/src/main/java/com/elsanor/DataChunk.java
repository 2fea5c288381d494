package com.elsanor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A chunk containing data.
 */
public final class DataChunk extends Chunk {
    public byte[] data;
    public ChunkKind kind;

    public DataChunk(byte[] id, int size, InputStream is) throws IOException {
        super(size);
        if (size < 0) {
            throw new IOException("Invalid chunk size.");
        }
        this.kind = ChunkKind.kindOf(id);

        if (kind == ChunkKind.JUNK_GENERIC && size > 4) {
            // A JUNK chunk may wrap video information or a signature; its
            // first four bytes tell the actual kind.

            // Read the child chunk ID.
            byte[] lid = VideoSignatureVerifier.readFourCc(is);
            ChunkKind lkind = ChunkKind.kindOf(lid);
            switch (lkind) {
                case JUNK_VIDEO_INFO:
                case JUNK_SIGNATURE:
                    this.kind = lkind;
                    this.data = readData(is, this.size - 4);
                    break;

                default:
                    // Otherwise keep the whole content as data.
                    byte[] rest = readData(is, this.size - 4);
                    this.data = new byte[rest.length + 4];
                    System.arraycopy(lid, 0, this.data, 0, 4);
                    System.arraycopy(rest, 0, this.data, 4, rest.length);
            }
        } else {
            this.data = readData(is, this.size);
        }
    }

    // Reads up to length bytes, stopping early at the end of the stream.
    private static byte[] readData(InputStream is, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int n = is.read(buffer, 0, Math.min(buffer.length, remaining));
            if (n < 0) {
                break;
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    // The data has been consumed and cannot be skipped again
    @Override
    public final void skipData(InputStream is) {
    }
}
