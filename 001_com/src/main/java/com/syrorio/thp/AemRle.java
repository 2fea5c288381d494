/*
 * Run-length coder. Inputs under 10 bytes are stored behind type byte 0 with their length. Longer
 * inputs get type byte 1 followed by tokens: a non-negative count followed by that many literal
 * bytes, or a negative count followed by one byte to repeat. A run becomes a token once five equal
 * bytes are seen, and any pending literals are flushed first. compressedSize walks the input the
 * same way as compress but only adds up token sizes.
 */
package com.syrorio.thp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AemRle {
	/**
	 * Turns on printing of a trace line for each token during encoding and decoding.
	 */
	public static boolean DEBUG = false;

	public static void main(String[] args) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		for (int i = 0; i < 100; i++)
			bout.write('A');
		for (int i = 0; i < 1000; i++)
			bout.write(i);
		for (int i = 0; i < 100; i++)
			bout.write('A');

		for (int i = 0; i < 4; i++)
			bout.write('B');
		for (int i = 0; i < 100; i++)
			bout.write('C');
		for (int i = 0; i < 4; i++)
			bout.write('B');

		AemRle r1 = new AemRle();
		// Runs compress, decompress and compress in turn and discards the results, so this only
		// exercises the code and its DEBUG output.
		r1.compress(r1.decompress(r1.compress(bout.toByteArray())));
	}

	ByteArrayOutputStream bout = new ByteArrayOutputStream(10000);

	public int compressedSize(byte[] dat) throws IOException {
		if (DEBUG)
			System.out.println("--encoding");

		int total = 0;
		// Small inputs are charged one type byte, two length bytes and the data, which matches the
		// type-0 form compress writes for lengths 1 to 9.
		if (dat.length < 10) {
			return 3 + dat.length;// ignored type!
		}

		total++; //read type!

		boolean encoding = false;
		int sofar = 0;
		int matching = 0;
		byte cur = (byte) 0;
		byte prev = dat[0];
		for (int i = 1; i < dat.length; i++) {
			cur = dat[i];
			sofar++;

			if (cur == prev) {
				matching++;
			} else {// cur != prev

				if (encoding) {
					matching++;

					// A run token costs 5 bytes for its negative count, because negative ints take
					// the 4-byte form, plus 1 byte for the repeated value.
					total += 5;
					total++;

					sofar = 0;
					matching = 0;
					encoding = false;
				}
				matching = 0;
			} // end of cur != prev

			if (matching == 4) {

				int badlen = sofar - matching;
				if (badlen > 0) {
					int len = sofar - matching;
					// Each literal stretch is charged 3 header bytes plus its data.
					total += 3 + len;
					sofar = 0;
				}

				encoding = true;
			}

			prev = cur;
		}

		if (encoding) {
			total += 5 + 1;
		} else {
			int len = (1 + sofar);
			total += 3 + len;
		}
		return total;
	}

	/**
	 * Encoding format: |type|len|byte_array| or |type|bytenum|number|
	 */
	public byte[] compress(byte[] dat) throws IOException {

		if (DEBUG)
			System.out.println("--encoding");
		bout.reset();

		if (dat.length < 10) {
			if (DEBUG)
				System.out.println("Ignored type (0)");

			bout.write(0); // ignored type
			writeInt(bout, dat.length);
			bout.write(dat);
			return bout.toByteArray();
		} else {
			if (DEBUG)
				System.out.println("Encoded type (1)");
			bout.write(1); // real type
		}
		boolean encoding = false;
		int sofar = 0;
		int matching = 0;
		byte cur = (byte) 0;
		// prev starts at dat[0] and the loop starts at 1, so sofar never counts the first byte of
		// the pending stretch; the tail code adds it back with 1 + sofar.
		byte prev = dat[0];
		for (int i = 1; i < dat.length; i++) {
			cur = dat[i];
			sofar++;

			// matching counts equal neighbouring pairs, so matching 4 means five equal bytes in a
			// row.
			if (cur == prev) {
				matching++;
			} else {// cur != prev

				if (encoding) {
					// The byte before the change ends the run, so one more is counted. With A at
					// indices 2 to 7 and a different byte at 8, matching is 6 after this
					// increment, and the token written is -6 then A.
					matching++;

					if (DEBUG)
						System.out.println(i + " " + matching + " bytes of encoded (" + (char) prev + ")");

					writeInt(bout, -(matching));
					bout.write(prev);

					// The differing byte at i becomes the uncounted first byte of the next
					// stretch.
					sofar = 0;
					matching = 0;
					encoding = false;
				}
				matching = 0;
			} // end of cur != prev

			if (matching == 4) {

				// Trace for x y A A A A A: matching reaches 4 at i 6 with sofar 6, so 2 literal
				// bytes from index 0 are written before the run. When the input starts with the
				// run, badlen is 0 and nothing is written.
				int badlen = sofar - matching;
				if (badlen > 0) {
					int index = i - (sofar);
					int len = sofar - matching;

					if (DEBUG)
						System.out.println(i + " " + len + " bytes of non-encoded (ix=" + index + ")");

					writeInt(bout, len);
					bout.write(dat, index, len);
					sofar = 0;
				}

				encoding = true;
			}

			prev = cur;
		}

		// Flushes the last token: either the open run of 1 + matching bytes, or the literal
		// stretch from index dat.length - (1 + sofar) to the end.
		if (encoding) {
			if (DEBUG)
				System.out.println("end " + (1 + matching) + " bytes of encoded (" + (char) prev + ")");

			writeInt(bout, -(1 + matching));
			bout.write(prev);
		} else {
			int len = (1 + sofar);
			int index = dat.length - len;

			if (DEBUG)
				System.out.println("end " + len + " bytes of non-encoded (ix=" + index + ")");
			writeInt(bout, len);
			bout.write(dat, index, len);
		}
		return bout.toByteArray();
	}

	/**
	 * Encoding format: |type|len|byte_array| or |type|bytenum|number|
	 */
	public byte[] decompress(byte[] dat) throws IOException {
		if (DEBUG)
			System.out.println("--unencoding");

		ByteArrayInputStream bin = new ByteArrayInputStream(dat);
		bout.reset();

		// An empty input makes read return -1, which takes the type-1 path and returns an empty
		// array.
		int type = bin.read();
		if (type == 0) {
			int len = readInt(bin);
			// The length is checked against the remaining bytes before allocating, so a bad length
			// throws EOFException instead of creating a large array.
			if (len < 0 || len > bin.available())
				throw new EOFException("End of stream while reading data of length " + len);
			byte[] ret = new byte[len];

			int tot = 0;
			int n = 0;
			// Loops because read may return fewer bytes than asked; -1 ends the loop.
			while (n != -1 && tot != len) {
				n = bin.read(ret, tot, len - tot);
				if (n > 0)
					tot += n;
			}
			return ret;
		} else {
			if (DEBUG)
				System.out.println("Encoded type (1)");
		}

		while (bin.available() > 0) {
			int s = readInt(bin);
			if (s < 0) { // we have an encoded val
				int b = bin.read();
				s = -s;

				if (DEBUG)
					System.out.println(s + " bytes of encoded " + (char) b);

				for (int i = 0; i < s; i++) {
					bout.write(b);
				}

			} else { // s >= 0
				if (DEBUG)
					System.out.println(s + " bytes of non-encoded");
				if (s > bin.available())
					throw new EOFException("End of stream while reading " + s + " bytes of non-encoded data");
				for (int i = 0; i < s; i++) {
					bout.write(bin.read());
				}
			}
		}

		return bout.toByteArray();
	}

	// variable-length int: byte count followed by the significant bytes, big-endian
	public static void writeInt(OutputStream out, int n) throws IOException {
		// check for bytes worth of info
		if ((n & 0xFF000000) != 0) {

			// Negative values have the top byte set, so they take this 4-byte form; for example,
			// -6 is written as 04 FF FF FF FA.
			writeByteNum(out, 4);

			out.write((byte) (n >>> 24));
			out.write((byte) (n >>> 16));
			out.write((byte) (n >>> 8));
			out.write((byte) (n));

		} else if ((n & 0x00FF0000) != 0) {

			writeByteNum(out, 3);

			out.write((byte) (n >>> 16));
			out.write((byte) (n >>> 8));
			out.write((byte) (n));

		} else if ((n & 0x00000000FF00) != 0) {

			// For example, 300 is written as 02 01 2C.
			writeByteNum(out, 2);

			out.write((byte) (n >>> 8));
			out.write((byte) (n));

		} else if ((n & 0x000000FF) != 0) {

			writeByteNum(out, 1);

			out.write((byte) (n));

		} else {

			// Zero is written as a lone count byte of 0 with no value bytes.
			writeByteNum(out, 0);

		}
	}

	public static int readInt(InputStream in) throws IOException {
		// Reads the count, then that many bytes, high byte first. Four bytes with the top bit set
		// rebuild a negative int, because the shifts fill all 32 bits.
		int bytes = readByteNum(in);
		int n = 0;
		int r = 0;
		for (int i = 0; i < bytes; i++) {
			r = in.read();
			if (r == -1)
				throw new EOFException("End of stream while reading int");
			n <<= 8;
			n |= r;
		}
		return n;
	}

	public static void writeByteNum(OutputStream out, int n) throws IOException {
		// Only the low 8 bits are written; writeInt passes counts of 0 to 4.
		out.write((byte) n);
	}

	public static int readByteNum(InputStream in) throws IOException {
		// Returns the count as a value from 0 to 255 and throws EOFException at the end of the
		// stream.
		int n = in.read();
		if (n == -1)
			throw new EOFException("End of stream while reading bytecount for number");
		return n;
	}

}
