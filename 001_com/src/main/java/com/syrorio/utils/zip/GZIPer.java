package com.syrorio.utils.zip;

import java.io.IOException;

/** gzip (RFC 1952) of whole arrays, as instance calls or as static s_ calls. */
public class GZIPer {

    public byte[] compress(byte[] dat) throws IOException {
        return s_compress(dat);
    }

    public byte[] decompress(byte[] dat) throws IOException {
        return s_decompress(dat);
    }

    public static byte[] s_compress(byte[] dat) throws IOException {
        return s_compress(dat, 0, dat.length);
    }

    public static byte[] s_compress(byte[] dat, int off, int len) throws IOException {
        byte[] part = off == 0 && len == dat.length ? dat : java.util.Arrays.copyOfRange(dat, off, off + len);
        return utils.stream.GZIPer.compress(part, 0.5);
    }

    public static byte[] s_decompress(byte[] dat) throws IOException {
        return utils.stream.GZIPer.decompress(dat, 3.0);
    }
}
