/*
 * Stores time-stamped strings as UTF-8 bytes after the 8-byte time stamp, with no aggregator
 * types.
 */
package utils.dataservice.local.datalist;

import java.io.File;
import java.io.IOException;

import utils.dataservice.gziplist.ChunkHeader;

/**
 * List for storing a time stamp and a corresponding String value
 *
 */
public class StringList extends TimedList{

	public static final String STRING_ENCODING = "UTF-8";	
	
	public StringList(File file) throws IOException {
		super(file, null);
	}
	
	public StringList(File file, ChunkHeader header) throws IOException {
		super(file, null, header);
	}

	public Class getDataClass() {
		return String.class;
	}
	
	public void initializeByteContainer(){
		byteContainer = new byte[8];
	}
	
	public int writeEventData(Object object) throws Exception {
		String s = (String)object;
		byte []data = s.getBytes(STRING_ENCODING);
		// For example "ab" encodes to 2 bytes, so 10 bytes are written; the container may be
		// longer from an earlier string, which is why this size is returned.
		int totalSize = 8+data.length;
		
		super.growByteContainer(totalSize);
		
		System.arraycopy(data, 0, byteContainer, 8, data.length);
		
		return totalSize;
	}

	public Object parseEventValue(byte[] bytes) throws Exception {
		// Decodes everything from offset 8 to the end of the stored event.
		return new String(bytes, 8, bytes.length-8, STRING_ENCODING);
	}
	
	public String getStringValue(long index){
		return (String)getValue(index);
	}
	
	public void addString(double timeStamp, String value){
		add(timeStamp, value);
	}
}
