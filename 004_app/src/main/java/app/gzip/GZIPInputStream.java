package app.gzip;

import java.io.IOException;
import java.io.InputStream;

/** Reads a gzip resource; the mode byte is kept for the callers' form and not used. */
public final class GZIPInputStream extends java.util.zip.GZIPInputStream {
    public GZIPInputStream(InputStream in, byte mode) throws IOException {
        super(in);
    }
}
