package com.syrorio.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.syrorio.nodelink.utils.DataUtils;

/**
 * Reads and writes values on streams in the byte form of DataUtils, which does the work: numbers
 * big-endian, byte arrays and strings as an int length then the bytes; the readN* methods refuse
 * a length above the given maximum. Reads take exactly the bytes of the value.
 */
public class StreamUtils {

    public static byte[] readAll(InputStream in) throws IOException {
        return DataUtils.readAll(in);
    }

    public static String readAllAsStringUTF8(InputStream in) throws IOException {
        return new String(readAll(in), StandardCharsets.UTF_8);
    }

    public static String readAllAsStringISO88951(InputStream in) throws IOException {
        return new String(readAll(in), StandardCharsets.ISO_8859_1);
    }

    /** Reads the stream to its end, throwing the bytes away (so that its connection can be reused). */
    public static void readAllAndDispose(InputStream in) throws IOException {
        byte[] buf = new byte[8192];
        while (in.read(buf) != -1) {
        }
    }

    /** Reads the bytes the stream says are available without blocking (all of a file). */
    public static byte[] readAllAvailable(InputStream in) throws IOException {
        return readBytes(in, in.available());
    }

    /** Reads exactly len bytes. */
    public static byte[] readBytes(InputStream in, int len) throws IOException {
        return DataUtils.readBytes(in, len);
    }

    /** One line of UTF-8 text without its end (LF, or CR LF); EOFException at the end of the stream. */
    public static String readLine(InputStream in) throws IOException {
        return new String(DataUtils.readLine(in), StandardCharsets.UTF_8);
    }

    public static short readShort(InputStream in) throws IOException {
        return DataUtils.readShort(in);
    }

    public static char readChar(InputStream in) throws IOException {
        return DataUtils.readChar(in);
    }

    public static int readInt(InputStream in) throws IOException {
        return DataUtils.readInt(in);
    }

    public static long readLong(InputStream in) throws IOException {
        return DataUtils.readLong(in);
    }

    public static double readDouble(InputStream in) throws IOException {
        return DataUtils.readDouble(in);
    }

    public static boolean readBoolean(InputStream in) throws IOException {
        return DataUtils.readBoolean(in);
    }

    public static byte[] readNBytes(InputStream in, int max) throws IOException {
        return DataUtils.readNBytes(in, max);
    }

    public static String readNStringUTF8(InputStream in, int max) throws IOException {
        return DataUtils.readNStringUTF8(in, max);
    }

    public static String readNStringISO88591(InputStream in, int max) throws IOException {
        return DataUtils.readNStringASCII(in, max);
    }

    public static String readStringUTF8(InputStream in) throws IOException {
        return DataUtils.readStringUTF8(in);
    }

    public static void writeShort(OutputStream out, short n) throws IOException {
        DataUtils.writeShort(out, n);
    }

    public static void writeChar(OutputStream out, char c) throws IOException {
        DataUtils.writeShort(out, (short) c);
    }

    public static void writeInt(OutputStream out, int n) throws IOException {
        DataUtils.writeInt(out, n);
    }

    public static void writeLong(OutputStream out, long n) throws IOException {
        DataUtils.writeLong(out, n);
    }

    public static void writeDouble(OutputStream out, double d) throws IOException {
        DataUtils.writeDouble(out, d);
    }

    public static void writeBoolean(OutputStream out, boolean b) throws IOException {
        DataUtils.writeBoolean(out, b);
    }

    public static void writeBytes(OutputStream out, byte[] b) throws IOException {
        DataUtils.writeBytes(out, b);
    }

    public static void writeBytes(OutputStream out, byte[] b, int off, int len) throws IOException {
        DataUtils.writeInt(out, len);
        out.write(b, off, len);
    }

    public static void writeStringUTF8(OutputStream out, String s) throws IOException {
        DataUtils.writeStringUTF8(out, s);
    }

    public static void writeStringISO88591(OutputStream out, String s) throws IOException {
        DataUtils.writeStringASCII(out, s);
    }

    /** The text's ISO-8859-1 bytes alone, with no length before them (a whole file, say). */
    public static void writeStringISO88591WithoutSize(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}
