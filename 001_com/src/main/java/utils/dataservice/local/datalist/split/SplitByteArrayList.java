/*
 * Stores raw byte arrays as timestamped events. Each record is an 8-byte time prefix followed by
 * the payload. writeEventData copies the payload after the prefix that SplitTimedList.add has
 * already written, and parseEventValue strips the prefix when reading back.
 */
package utils.dataservice.local.datalist.split;

import java.io.File;
import java.io.IOException;

import utils.dataservice.gziplist.ChunkHeader;

public class SplitByteArrayList extends SplitTimedList {
	
	public SplitByteArrayList(File fileName, long nativeBlockSize) throws IOException {
		super(fileName, null, nativeBlockSize);
	}

	public SplitByteArrayList(File fileName, ChunkHeader header, long nativeBlockSize) throws IOException {
		super(fileName, null, header, nativeBlockSize);
	}
	
	public Class getDataClass() {
		return byte[].class;
	}
	
	public void initializeByteContainer() {
		byteContainer = new byte[8];
	}
	
	public int writeEventData(Object obj) throws Exception {
		byte[] data = (byte[])obj;
		super.growByteContainer(8 + data.length);
		System.arraycopy(data, 0, byteContainer, 8, data.length);
		// The length covers prefix and payload, so a 5-byte array yields a 13-byte record; add
		// uses this length, not the buffer size, to bound what gets stored.
		return data.length + 8;
	}
	
	public Object parseEventValue(byte[] data) throws Exception {
		// Assumes the record holds at least the 8 time bytes; an 8-byte record decodes to an empty
		// array.
		byte[] value = new byte[data.length - 8];
		System.arraycopy(data, 8, value, 0, value.length);
		return value;
	}
	
	public byte[] getBytes(long i) {
		return (byte[])getValue(i);
	}
	
	public void addBytes(double time, byte[] f) {
		add(time, f);
	}
		
	public void setReadCacheMaximumSizeBytes(long size) {
		long readCacheMaxSize = size;
	}
}
