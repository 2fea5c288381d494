/*
 * Unpacks a batch whose field 1 is a zlib-compressed stream holding field 0 count messages. It
 * rebuilds each message's payload and hands the messages to a ScreenController in stream order.
 */
package com.syrorio.sdesktop.client.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.util.ScreenDataBatch;
import com.syrorio.utils.VariableLengthStreamUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import utils.message.Message;
import utils.message.MessageUtils;

public class ClientScreenDataBatch extends ScreenDataBatch {
	public static void pipeBatchMessage(Message batch, ScreenController sc) throws IOException {
		
		// Pipe all messages in batch to the given screen controller.
		
		int count=((Integer)batch.get(0)).intValue();
		byte[] dat=(byte[])batch.get(1);
		InputStream bfin;
		
		// Both paths inflate the same bytes; the other path adds buffering on both sides of the
		// inflater.
		if (CentralDebugging.SCR_DECOMPRESS_NO_BUFFERS) {
			ByteArrayInputStream bin=new ByteArrayInputStream(dat);
			bfin=new InflaterInputStream(bin);
		} else {
			ByteArrayInputStream bin=new ByteArrayInputStream(dat);
			InflaterInputStream gin=new InflaterInputStream(new BufferedInputStream(bin));
			bfin=new BufferedInputStream(gin);
		}
		
		try {
		for (int i=0; i<count; i++) {
			long T=System.currentTimeMillis();
			
			Message m=MessageUtils.readMessage(bfin);
			
			// Type 196641 gets a count and then that many integers appended as fields. Type 196640
			// carries nothing extra. Any other type gets a byte block stored at field 3 or 7,
			// chosen by the encoding flag.
			if (m.getType()==196641) {
				int mlen=VariableLengthStreamUtils.readInt(bfin);
				for (int z=0; z<mlen; z++) {
					m.append(new Integer(VariableLengthStreamUtils.readInt(bfin)));
				}
			} else if (m.getType()!=196640) {
				int mlen=VariableLengthStreamUtils.readInt(bfin);
				byte[] mdat=null;
				mdat=readBytesIncrementally(bfin, mlen);
				CentralDebugging.counterAdd("Screen data total decompression (Max ms)", (System.currentTimeMillis()-T));
				
				if (CentralDebugging.SCR_USE_MINIMAL_ENCODING) {
					m.set(3, mdat);
				} else {
					m.set(7, mdat);
				}
			}
			
			sc.handleMessage(m);
		}
		} finally {
			// Closed even when a message fails to parse or the handler throws.
			bfin.close();
		}
		
	}
	
	/**
	 * Copies len bytes in chunks of at most 65536, so memory grows only as data arrives; for len
	 * 150000 the buffer is 65536 and reads repeat until remaining hits 0. A length of 0 returns an
	 * empty array, and an early end of stream throws EOFException.
	 */
	private static byte[] readBytesIncrementally(InputStream in, int len) throws IOException {
		if (len<0) throw new IOException("Invalid screen data length "+len);
		int chunk=Math.min(len, 65536);
		ByteArrayOutputStream bout=new ByteArrayOutputStream(chunk);
		byte[] buf=new byte[chunk];
		int remaining=len;
		while (remaining>0) {
			int r=in.read(buf, 0, Math.min(remaining, buf.length));
			if (r<0) throw new EOFException();
			bout.write(buf, 0, r);
			remaining-=r;
		}
		return bout.toByteArray();
	}
}
