/*
 * Converts long arrays to and from two forms: a compressed byte array holding the element count
 * followed by each value, and a Message with one long per entry.
 */
package com.syrorio.sdesktop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import utils.message.Message;
import utils.stream.GZIPer;
import utils.stream.StreamUtils;

public class ArrayToMessage {
	
	public static byte[] toCompressed(final long[] array) {
		try { 
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			StreamUtils.writeInt(bout, array.length);
			for(final long el : array) StreamUtils.writeLong(bout, el);
			return GZIPer.compress(bout.toByteArray(), 1.0);
		} catch(IOException ex) { 
			return null;
		}
	}
	
	/**
	 * Reads the count first and then exactly that many longs, mirroring toCompressed; an
	 * IOException while decompressing or reading returns null.
	 */
	public static long[] fromCompressed(final byte[] data) {
		try {
			ByteArrayInputStream bin = new ByteArrayInputStream(GZIPer.decompress(data, 1.0));
			final int length = StreamUtils.readInt(bin);
			final long[] tmp = new long[length];
			for(int i = 0; i < length; i++) {
				tmp[i] = StreamUtils.readLong(bin);
			}
			return tmp;
		} catch(IOException ex) {
			return null;
		}
	}
	
	public static Message toMessage(final long[] array) {
		Message message = new Message();
		for(final long el : array) {
			message.append(el);
		}
		return message;
	}
	
	public static long[] fromMessage(final Message message) {
		// The array size comes from the message's entry count, so every entry must be readable as
		// a long.
		final long[] array = new long[message.length()];
		for(int i = 0; i < array.length; i++) {
			array[i] = message.getAsLong(i);
		}
		return array;
	}
	
}
