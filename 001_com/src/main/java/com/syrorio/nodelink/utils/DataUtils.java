package com.syrorio.nodelink.utils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The wire format of NodeLink and of the programs on it, all big-endian: short 2 bytes, int 4, long 8, double as
 * its 8-byte bits, boolean 1 byte (0 or 1). Byte arrays and strings go as an int length then the data: a plain
 * string as UTF-16 chars (length in chars), an ASCII string one byte a char, a UTF-8 string as its UTF-8 bytes
 * (length in bytes). The readN* forms refuse a length over the given maximum.
 * ByteArrayOutputStream forms cannot fail, so they throw nothing.
 */
public class DataUtils {

	public static void writeShort(OutputStream out, short v) throws IOException {
		out.write((v >>> 8) & 0xFF);
		out.write(v & 0xFF);
	}

	public static void writeShort(ByteArrayOutputStream out, short v) {
		out.write((v >>> 8) & 0xFF);
		out.write(v & 0xFF);
	}

	public static void writeInt(byte[] b, int v) {
		b[0] = (byte) (v >>> 24);
		b[1] = (byte) (v >>> 16);
		b[2] = (byte) (v >>> 8);
		b[3] = (byte) v;
	}

	public static void writeInt(OutputStream out, int v) throws IOException {
		byte[] b = new byte[4];
		writeInt(b, v);
		out.write(b);
	}

	public static void writeInt(ByteArrayOutputStream out, int v) {
		byte[] b = new byte[4];
		writeInt(b, v);
		out.write(b, 0, 4);
	}

	public static void writeLong(OutputStream out, long v) throws IOException {
		writeInt(out, (int) (v >>> 32));
		writeInt(out, (int) v);
	}

	public static void writeLong(ByteArrayOutputStream out, long v) {
		writeInt(out, (int) (v >>> 32));
		writeInt(out, (int) v);
	}

	public static void writeDouble(OutputStream out, double v) throws IOException {
		writeLong(out, Double.doubleToLongBits(v));
	}

	public static void writeDouble(ByteArrayOutputStream out, double v) {
		writeLong(out, Double.doubleToLongBits(v));
	}

	public static void writeBoolean(OutputStream out, boolean v) throws IOException {
		out.write(v ? 1 : 0);
	}

	public static void writeBoolean(ByteArrayOutputStream out, boolean v) {
		out.write(v ? 1 : 0);
	}

	public static void writeBytes(OutputStream out, byte[] b) throws IOException {
		writeInt(out, b.length);
		out.write(b);
	}

	public static void writeBytes(ByteArrayOutputStream out, byte[] b) {
		writeInt(out, b.length);
		out.write(b, 0, b.length);
	}

	private static byte[] chars(String s) {
		byte[] b = new byte[s.length() * 2];
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			b[2 * i] = (byte) (c >>> 8);
			b[2 * i + 1] = (byte) c;
		}
		return b;
	}

	public static void writeString(OutputStream out, String s) throws IOException {
		writeInt(out, s.length());
		out.write(chars(s));
	}

	public static void writeString(ByteArrayOutputStream out, String s) {
		writeInt(out, s.length());
		byte[] b = chars(s);
		out.write(b, 0, b.length);
	}

	public static void writeStringASCII(OutputStream out, String s) throws IOException {
		writeBytes(out, s.getBytes(StandardCharsets.ISO_8859_1));
	}

	public static void writeStringASCII(ByteArrayOutputStream out, String s) {
		writeBytes(out, s.getBytes(StandardCharsets.ISO_8859_1));
	}

	public static void writeStringUTF8(OutputStream out, String s) throws IOException {
		writeBytes(out, s.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeStringUTF8(ByteArrayOutputStream out, String s) {
		writeBytes(out, s.getBytes(StandardCharsets.UTF_8));
	}

	private static int read1(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) throw new EOFException();
		return b;
	}

	/** Exactly n bytes. */
	public static byte[] readBytes(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		int off = 0;
		while (off < n) {
			int r = in.read(b, off, n - off);
			if (r < 0) throw new EOFException();
			off += r;
		}
		return b;
	}

	public static short readShort(InputStream in) throws IOException {
		return (short) ((read1(in) << 8) | read1(in));
	}

	public static int readInt(InputStream in) throws IOException {
		byte[] b = readBytes(in, 4);
		return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
	}

	public static long readLong(InputStream in) throws IOException {
		return ((long) readInt(in) << 32) | (readInt(in) & 0xFFFFFFFFL);
	}

	public static double readDouble(InputStream in) throws IOException {
		return Double.longBitsToDouble(readLong(in));
	}

	public static boolean readBoolean(InputStream in) throws IOException {
		return read1(in) != 0;
	}

	public static char readChar(InputStream in) throws IOException {
		return (char) ((read1(in) << 8) | read1(in));
	}

	private static int readLength(InputStream in, int max) throws IOException {
		int n = readInt(in);
		if (n < 0 || n > max) throw new IOException("Length " + n + " out of range (max " + max + ")");
		return n;
	}

	/** A length-prefixed byte array. */
	public static byte[] readBytes(InputStream in) throws IOException {
		return readNBytes(in, Integer.MAX_VALUE);
	}

	public static byte[] readNBytes(InputStream in, int max) throws IOException {
		return readBytes(in, readLength(in, max));
	}

	public static String readNString(InputStream in, int max) throws IOException {
		byte[] b = readBytes(in, readLength(in, max) * 2);
		char[] c = new char[b.length / 2];
		for (int i = 0; i < c.length; i++) c[i] = (char) (((b[2 * i] & 0xFF) << 8) | (b[2 * i + 1] & 0xFF));
		return new String(c);
	}

	public static String readNStringASCII(InputStream in, int max) throws IOException {
		return new String(readNBytes(in, max), StandardCharsets.ISO_8859_1);
	}

	public static String readNStringUTF8(InputStream in, int max) throws IOException {
		return new String(readNBytes(in, max), StandardCharsets.UTF_8);
	}

	public static String readStringUTF8(InputStream in) throws IOException {
		return readNStringUTF8(in, Integer.MAX_VALUE);
	}

	/** One line without its end (LF, or CR LF). */
	public static byte[] readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		while (true) {
			int c = in.read();
			if (c < 0) {
				if (b.size() == 0) throw new EOFException();
				break;
			}
			if (c == '\n') break;
			b.write(c);
		}
		byte[] line = b.toByteArray();
		if (line.length > 0 && line[line.length - 1] == '\r') {
			byte[] t = new byte[line.length - 1];
			System.arraycopy(line, 0, t, 0, t.length);
			line = t;
		}
		return line;
	}

	/** Everything up to the end of the stream. */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int r;
		while ((r = in.read(buf)) >= 0) b.write(buf, 0, r);
		return b.toByteArray();
	}
}
