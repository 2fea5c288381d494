package com.syrorio.sdesktop.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import utils.message.Message;
import utils.message.MessageUtils;

/**
 * Collects the screen messages of one grab and sends them as one message, 196617:
 * {count, deflate(each message, followed by its data)}. Screen chunks carry an empty payload in
 * the message, their pixels follow it as a varint length and the bytes; a translation
 * (196641) is followed by a varint count and its scanline ints as varints; a cached chunk
 * (196640) has nothing after it. ClientScreenDataBatch reads it back.
 */
public class ScreenDataBatch
{
	private static final byte[] EMPTY = new byte[0];

	private final ByteArrayOutputStream compressed = new ByteArrayOutputStream();
	private final Deflater deflater = new Deflater(3);
	private DeflaterOutputStream dout = new DeflaterOutputStream(compressed, deflater, 65536);
	private int count = 0;
	private int compressedSize = 0;

	/** The payload a batched chunk message carries in place of its data. */
	public byte[] getEmpty() {
		return EMPTY;
	}

	public void addBlock(Message m, byte[] dat, int off, int len) throws IOException {
		MessageUtils.writeMessageNoFlush(dout, m);
		writeVarInt(dout, len);
		dout.write(dat, off, len);
		count++;
	}

	public void addCachedBlock(Message m) throws IOException {
		MessageUtils.writeMessageNoFlush(dout, m);
		count++;
	}

	/** @param scanlines int[3] each ({x, y, width} of a row to copy) */
	public void addTranslatedBlock(Message m, List scanlines) throws IOException {
		MessageUtils.writeMessageNoFlush(dout, m);
		writeVarInt(dout, scanlines.size() * 3);
		for (int i = 0; i < scanlines.size(); i++) {
			int[] line = (int[]) scanlines.get(i);
			writeVarInt(dout, line[0]);
			writeVarInt(dout, line[1]);
			writeVarInt(dout, line[2]);
		}
		count++;
	}

	public boolean isEmpty() {
		return count == 0;
	}

	/** Ends the batch; add nothing more until reset. */
	public Message getBatchMessage() throws IOException {
		dout.finish();
		byte[] dat = compressed.toByteArray();
		compressedSize = dat.length;
		Message m = new Message(196617);
		m.append(count);
		m.append(dat);
		return m;
	}

	/** @return the size of the last batch message's compressed data */
	public int compressedSize() {
		return compressedSize;
	}

	public void reset() {
		deflater.reset();
		compressed.reset();
		dout = new DeflaterOutputStream(compressed, deflater, 65536);
		count = 0;
	}

	/** 7 bits a byte, low bits first, the top bit set while more follow. */
	private static void writeVarInt(OutputStream out, int n) throws IOException {
		while ((n & ~0x7f) != 0) {
			out.write((n & 0x7f) | 0x80);
			n >>>= 7;
		}
		out.write(n);
	}
}
