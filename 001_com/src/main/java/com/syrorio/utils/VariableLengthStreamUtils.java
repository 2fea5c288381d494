package com.syrorio.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Ints in a variable number of bytes: 7 bits a byte, low bits first, the top bit set while more follow (LEB128). */
public class VariableLengthStreamUtils {

    public static int readInt(InputStream in) throws IOException {
        int n = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.read();
            if (b == -1) {
                throw new EOFException();
            }
            n |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return n;
            }
        }
        throw new IOException("Variable length int too long");
    }
}
