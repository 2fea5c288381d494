/*
 * Stores time-stamped booleans for TimedList in a 9-byte container. The 8-byte time stamp that
 * TimedList writes sits at offset 0, followed by one byte: 1 for true and 0 for false.
 */
package utils.dataservice.local.datalist;

import java.io.File;
import java.io.IOException;

import utils.dataservice.gziplist.ChunkHeader;

/**
 * List for storing a time stamp and a corresponding boolean
 * value.
 */
public class BooleanList extends TimedList{

	public BooleanList(File file) throws IOException {
		super(file, getAggregators());
	}
	
	public BooleanList(File file, ChunkHeader header) throws IOException {
		super(file, getAggregators(), header);
	}
	
	/**
	 * Aggregator type codes handed to ChunkList; a new array is built on each call.
	 */
	public static byte []getAggregators(){
		byte []tmp = new byte[3];
		tmp[0]=10;
		tmp[1]=11;
		tmp[2]=12;
		return tmp;
	}

	public Class getDataClass() {
		return Boolean.class;
	}
	
	public void initializeByteContainer(){
		byteContainer = new byte[9];
	}
	
	public int writeEventData(Object object) throws Exception {
		Boolean b = (Boolean)object;
		if(b) byteContainer[8]=1;
		else byteContainer[8]=0;
		return byteContainer.length;
	}

	public Object parseEventValue(byte[] bytes){
		// Any byte other than 1 decodes as false.
		if (bytes[8] == 1)
			return Boolean.TRUE;
		return Boolean.FALSE;
	}
	
	public Boolean getBooleanValue(long index){
		return (Boolean)getValue(index);
	}
	
	public void addBoolean(double timeStamp, Boolean value){
		add(timeStamp, value);
	}
}
