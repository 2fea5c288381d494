/*
 * Splits the input into 32-byte segments and writes each one either as a literal or as a pointer.
 * A literal is a negative two-byte length followed by the bytes. A pointer is a non-negative
 * two-byte offset to an earlier literal with the same contents. A HashMap keyed by
 * content-comparing ArrayRef values finds the repeats, and each stored ArrayRef remembers where
 * its literal header sits in the output. decompress reads the headers back and follows pointers
 * into the compressed array itself. main runs AemRle and then this coder on a test buffer and
 * prints the sizes beside a GZIPer result.
 */
package com.syrorio.thp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Random;

import utils.stream.GZIPer;

/* LZ78-like at 32 byte segments */
public class AemLZ78 {

	/**
	 * MAXSIZE equals MINSIZE, so the first check happens at 32 bytes, and both branches there
	 * start a new segment; every full segment is therefore exactly 32 bytes.
	 */
	private static final int MINSIZE = 32;
	private static final int MAXSIZE = MINSIZE;
	private static final int STEP = 16;

	public static void main(String[] args) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		Random r = new Random(0);

		for (int h = 0; h < 4; h++) {
			for (int i = 0; i < 100; i++)
				bout.write('A');

			for (int i = 0; i < 10; i++)
				bout.write('B');
			for (int i = 0; i < 10; i++)
				bout.write('C');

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

			for (int i = 0; i < 1000; i++)
				bout.write(r.nextInt());

			for (int i = 0; i < 1000; i++)
				bout.write('A');
			for (int i = 0; i < 1000; i++)
				bout.write(r.nextInt());
		}

		AemRle r1 = new AemRle();
		AemLZ78 r2 = new AemLZ78();
		byte[] src = bout.toByteArray();
		byte[] rl = r1.compress(src);
		// This coder runs on the RLE output, while GZIP gets the raw bytes.
		byte[] lz = r2.compress(rl);
		byte[] gz = GZIPer.compress(src, 1.0);
		System.out.println("ORIG size: " + src.length);
		System.out.println("RLE size: " + rl.length + " (" + getCompressionPerCent(src.length, rl.length) + "%)");
		System.out.println("LZ78 size: " + lz.length + " (" + getCompressionPerCent(src.length, lz.length) + "%)");
		System.out.println("GZIP size: " + gz.length + " (" + getCompressionPerCent(src.length, gz.length) + "%)");

	}

	private static int getCompressionPerCent(double from, double to) {
		// The result is truncated toward zero: 1000 bytes down to 255 gives 25.5, reported as 25.
		double pc = 100d / from * to;
		return (int) pc;
	}

	/**
	 * Maps a segment's contents to the first ArrayRef written with those contents as a literal.
	 */
	HashMap map = new HashMap(); // arrayref -> arrayref
	/**
	 * compress and decompress share this buffer and reset it at the start of each call;
	 * toByteArray returns a copy.
	 */
	ByteArrayOutputStream bout = new ByteArrayOutputStream(10000);

	public byte[] compress(byte[] in) throws IOException {

		bout.reset();
		map.clear();

		ArrayRef cur = new ArrayRef(in, 0);

		for (int i = 0; i < in.length; i++) {
			int curlen = cur.incrementLen();

			if (curlen >= MAXSIZE && (curlen % STEP) == 0) {
				cur.incrementHash();

				ArrayRef match = (ArrayRef) map.get(cur);
				if (match == null) {
					// cur is replaced by a new ArrayRef right after, so the key stored here is
					// never changed afterwards.
					map.put(cur, cur);

					// Records the output offset of the header about to be written; later repeats
					// point to this offset.
					cur.setFileIndex(bout.size());

					// negative length marks a literal segment
					writeShort(bout, (short) -curlen);
					bout.write(in, cur.getStart(), curlen);

					cur = new ArrayRef(in, i + 1);
				} else // match != null
				{
					if (curlen == MINSIZE) {
						if (match.getFileIndex() <= Short.MAX_VALUE) {
							// non-negative value is the offset of an earlier segment
							writeShort(bout, (short) match.getFileIndex());
						} else {
							// earlier segment lies beyond a short offset: store it as a literal
							writeShort(bout, (short) -curlen);
							bout.write(in, cur.getStart(), curlen);
						}

						cur = new ArrayRef(in, i + 1);
					}
				}
			}
		}

		// Bytes left after the last full segment, fewer than 32, are flushed here using the same
		// two header forms.
		int curlen = cur.getLen();
		if (curlen > 0) {
			ArrayRef match = (ArrayRef) map.get(cur);
			if (match == null) {
				writeShort(bout, (short) -curlen);
				bout.write(in, cur.getStart(), curlen);
			} else {
				writeShort(bout, (short) match.getFileIndex());
			}

		}

		return bout.toByteArray();

	}

	public byte[] decompress(byte[] in) throws IOException {

		bout.reset();

		for (int i = 0; i < in.length;) {
			// This rebuilds a big-endian short. For header bytes FF E0, the compound shift turns
			// 0x00FF into the short -256, and OR-ing in E0 gives -32, a 32-byte literal.
			short len = (short) (255 & in[i]);
			len <<= 8;
			len |= (short) (255 & in[i + 1]);

			i += 2;
			if (len < 0) {
				len = (short) -len;
				bout.write(in, i, len);
				i += len;
			} else {
				// pointer to an earlier segment: read its stored length there
				short copylen = (short) (255 & in[len]);
				copylen <<= 8;
				copylen |= (short) (255 & in[len + 1]);

				bout.write(in, len + 2, -copylen);

			}
		}

		return bout.toByteArray();
	}

	// byte range used as a map key; equals and hashCode compare contents
	class ArrayRef implements Comparable {
		byte[] array;
		int mystart;
		int mylen;
		int shiftby = 0;
		/**
		 * Only incrementHash changes this, so the hash depends only on the bytes at the check
		 * points, not on every byte.
		 */
		int myhash = 0;

		/**
		 * Offset of this segment's literal header in the compressed output; it stays 0 for
		 * segments that were never stored.
		 */
		int fileindex = 0;

		ArrayRef(byte[] array, int start) {
			this.array = array;
			this.mystart = start;
			this.mylen = 0;
		}

		public void setFileIndex(int index) {
			fileindex = index;
		}

		public int getFileIndex() {
			return fileindex;
		}

		public int getLen() {
			return mylen;
		}

		public void incrementHash() {
			// XORs the newest byte into the hash, shifted by 0, 8, 16 or 24 bits in turn. The byte
			// is sign-extended first, so a negative byte also flips every bit above its slot.
			myhash ^= (array[mystart + (mylen - 1)] << shiftby);
			shiftby += 8;
			if (shiftby == 32) {
				shiftby = 0;
			}
		}

		public int incrementLen() {
			mylen++;
			return mylen;
		}

		public int getStart() {
			return mystart;
		}

		public int hashCode() {
			return myhash;
		}

		public boolean equals(Object o) {
			// Casts o to ArrayRef, then reports equal only when the lengths match and every byte
			// matches.
			ArrayRef ref = (ArrayRef) o;
			byte[] tarray = ref.array;
			int tstart = ref.mystart;
			int tlen = ref.mylen;
			if (tlen != mylen)
				return false;

			for (int i = 0; i < mylen; i++) {
				if (array[mystart + i] != tarray[tstart + i])
					return false;
			}

			return true;
		}

		public int compareTo(Object o) {
			// Returns 0 for equal contents and 1 otherwise, so it only tells equal from unequal.
			if (equals(o))
				return 0;
			return 1;
		}

		public String toString() {
			return mystart + " +" + mylen;
		}
	}

	public static void writeShort(OutputStream out, short n) throws IOException {
		// Writes the high byte and then the low byte; OutputStream.write keeps only the low 8 bits
		// of each int.
		out.write(n >>> 8);
		out.write((int) (n));
	}

}
