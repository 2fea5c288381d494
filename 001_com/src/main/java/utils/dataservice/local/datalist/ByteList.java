/*
 * Stores time-stamped Byte values in a 9-byte container, with the value at offset 8 right after
 * the time stamp TimedList writes, and passes aggregator codes 0 to 4 to ChunkList.
 */
package utils.dataservice.local.datalist;

import java.io.File;
import java.io.IOException;

import utils.dataservice.gziplist.ChunkHeader;

/**
 * List for recording a time stamp and a corresponding byte value
 *
 */
public class ByteList extends TimedList{
	
	public ByteList(File file) throws IOException {
		super(file, getAggregators());
	}
	
	public ByteList(File file, ChunkHeader header) throws IOException {
		super(file, getAggregators(), header);
	}
	
	public static byte []getAggregators(){
		byte []tmp = new byte[5];
		tmp[0]=0;
		tmp[1]=1;
		tmp[2]=2;
		tmp[3]=3;
		tmp[4]=4;
		return tmp;
	}
	
	public Class getDataClass(){
		return Byte.class;
	}
	
	public void initializeByteContainer(){
		byteContainer = new byte[9];
	}
	
	public int writeEventData(Object object) throws Exception {
		Byte d = (Byte)object;		
		// A null value throws here; TimedList.add catches it, prints it and drops the event.
		byteContainer[8] = d.byteValue();
		return byteContainer.length;
	}

	public Object parseEventValue(byte[] bytes){
		// Only offset 8 is read; any later bytes are ignored.
		return new Byte(bytes[8]);
	}
	
	public Byte getByteValue(long index){
		return (Byte)getValue(index);
	}
	
	public void addByte(double timeStamp, Byte value){
		add(timeStamp, value);
	}
}
