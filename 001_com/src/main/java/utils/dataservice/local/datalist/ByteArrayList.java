/*
 * Stores time-stamped byte arrays of any length after the 8-byte time stamp, with no aggregator
 * types, so the container grows to fit the largest array seen.
 */
package utils.dataservice.local.datalist;

import java.io.File;
import java.io.IOException;

import utils.dataservice.gziplist.ChunkHeader;

/**
 * List for storing a time stamp and a corresponding byte array.
 */
public class ByteArrayList extends TimedList{

	public ByteArrayList(File file) throws IOException {
		super(file, null);
	}
	
	public ByteArrayList(File file, ChunkHeader header) throws IOException {
		super(file, null, header);
	}

	public Class getDataClass() {
		return byte[].class;
	}
	
	public void initializeByteContainer(){
		byteContainer = new byte[8];
	}
	
	public int writeEventData(Object object) throws Exception {
		byte []data = (byte[])object;
		// The container never shrinks, so the returned size, not its length, tells TimedList how
		// many bytes belong to this event; an empty array gives 8.
		super.growByteContainer(8+data.length);
		System.arraycopy(data, 0, byteContainer, 8, data.length);		
		return 8+data.length;
	}

	public Object parseEventValue(byte[] bytes) throws Exception {
		byte[] data = new byte[bytes.length-8];
		System.arraycopy(bytes, 8, data, 0, data.length);
		return data;
	}
	
	public byte[] getBytes(long index){
		return (byte[])getValue(index);
	}
	
	public void addBytes(double timeStamp, byte[] value){
		add(timeStamp, value);
	}
}
