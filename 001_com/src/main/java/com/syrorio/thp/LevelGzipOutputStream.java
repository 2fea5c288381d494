package com.syrorio.thp;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/** A GZIPOutputStream with the given deflate level (0 to 9). */
public class LevelGzipOutputStream extends GZIPOutputStream {

    public LevelGzipOutputStream(OutputStream out, int level) throws IOException {
        super(out);
        def.setLevel(level);
    }
}
