package com.syrorio.nodelink.utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The bytes a NodeLink has written and that the other side has not yet confirmed, kept for resending. Positions
 * are absolute stream positions, starting at 0: add appends at the end, skip drops confirmed bytes from the
 * front, and getArrayFrom reads what was held from a position to the end at the time of the call.
 */
public class HistoryBuffer {

	private final LinkedList<byte[]> chunks = new LinkedList<byte[]>();
	/** Absolute position of the first byte held, and offset of that byte in the first chunk. */
	private long base = 0;
	private int firstOffset = 0;
	private long end = 0;

	public synchronized void add(byte[] data) {
		if (data.length == 0) return;
		chunks.add(data);
		end += data.length;
	}

	/** Drops the first n bytes held. */
	public synchronized void skip(long n) {
		n = Math.min(n, end - base);
		base += n;
		while (n > 0) {
			byte[] first = chunks.getFirst();
			int left = first.length - firstOffset;
			if (n >= left) {
				chunks.removeFirst();
				n -= left;
				firstOffset = 0;
			} else {
				firstOffset += (int) n;
				n = 0;
			}
		}
	}

	public synchronized HistoryInputStream getArrayFrom(long start) {
		start = Math.max(start, base);
		List<byte[]> parts = new ArrayList<byte[]>();
		List<Integer> offsets = new ArrayList<Integer>();
		long pos = base;
		int off = firstOffset;
		for (byte[] c : chunks) {
			long chunkEnd = pos + (c.length - off);
			if (chunkEnd > start) {
				parts.add(c);
				offsets.add(off + (int) Math.max(0, start - pos));
			}
			pos = chunkEnd;
			off = 0;
		}
		return new HistoryInputStream(start, parts, offsets);
	}

	/** Reads held bytes from a position on; each read says where it starts through getNextReadStartPoint. */
	public static class HistoryInputStream {
		private long position;
		private final List<byte[]> parts;
		private final List<Integer> offsets;
		private int index = 0;

		HistoryInputStream(long start, List<byte[]> parts, List<Integer> offsets) {
			this.position = start;
			this.parts = parts;
			this.offsets = offsets;
		}

		public long getNextReadStartPoint() {
			return position;
		}

		/** Fills buf as far as the held bytes go; -1 when none are left. */
		public int read(byte[] buf) {
			int n = 0;
			while (n < buf.length && index < parts.size()) {
				byte[] c = parts.get(index);
				int off = offsets.get(index);
				int len = Math.min(buf.length - n, c.length - off);
				System.arraycopy(c, off, buf, n, len);
				n += len;
				if (off + len >= c.length) {
					index++;
				} else {
					offsets.set(index, off + len);
				}
			}
			if (n == 0) return -1;
			position += n;
			return n;
		}
	}
}
