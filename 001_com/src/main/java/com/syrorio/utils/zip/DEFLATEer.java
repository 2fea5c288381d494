package com.syrorio.utils.zip;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

import com.syrorio.utils.StreamUtils;

/** zlib-wrapped deflate (RFC 1950/1951), as DeflaterOutputStream writes it. */
public class DEFLATEer {

    public static byte[] s_decompress(byte[] dat) throws IOException {
        return StreamUtils.readAll(new InflaterInputStream(new ByteArrayInputStream(dat)));
    }
}
