package com.syrorio.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import com.syrorio.utils.zip.GZIPer;

/** Text gzipped in the given character set. */
public class CompressionUtil {

    public static byte[] compressString(String s, String charset) throws IOException {
        return GZIPer.s_compress(s.getBytes(charset));
    }

    public static String decompressString(byte[] dat, String charset) throws IOException, UnsupportedEncodingException {
        return new String(GZIPer.s_decompress(dat), charset);
    }
}
