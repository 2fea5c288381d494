/*
 * Stores time-stamped doubles in a 16-byte container, with the time stamp in bytes 0 to 7 and the
 * value converted by TypeCoverter into bytes 8 to 15, and passes aggregator codes 0 to 4. The main
 * method is a size check: it fills a DoubleList and then a ByteList with the same events in
 * temporary files and prints each file's size before deleting it.
 */
package utils.dataservice.local.datalist;

import java.io.File;
import java.io.IOException;

import utils.dataservice.gziplist.ChunkHeader;
import utils.dataservice.gziplist.util.TypeCoverter;

/**
 * Recording a timestamp and a corresponding double value for that
 * timestamp
 */
public class DoubleList extends TimedList{

	public DoubleList(File file) throws IOException {
		super(file, getAggregators());
	}
	
	public DoubleList(File file, ChunkHeader header) throws IOException {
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

	public Class getDataClass() {
		return Double.class;
	}
	
	public void initializeByteContainer(){
		byteContainer = new byte[16];
	}
	
	public int writeEventData(Object object) throws Exception {
		Double d = (Double)object;
		TypeCoverter.doubleToByte(d.doubleValue(), byteContainer, 8);
		return byteContainer.length;
	}

	public Object parseEventValue(byte[] bytes){
		return new Double(TypeCoverter.byteToDouble(bytes, 8));
	}
	
	public Double getDoubleValue(long index){
		return (Double)getValue(index);
	}
	
	public void addDouble(double timeStamp, Double value){
		add(timeStamp, value);
	}
	
	public static void main(String []args) throws IOException{
		
		File temp = File.createTempFile("woot", "toot");
		System.out.println(temp.getAbsolutePath());
		byte []data = new byte[30];
		for(int i = 0 ; i < data.length ; i ++ )data[i]=(byte)0xAA;
		// Both lists get a 30-byte header filled with 0xAA; a fresh ChunkHeader is built for the
		// second list.
		ChunkHeader header = new ChunkHeader(data.length);
		header.setHeaderData(data);
		DoubleList list = new DoubleList(temp, header);
		long count=86400L;
		for(long t=0;t<count;t++){
			// Events have time stamps 0 to 86399 and values cycling through 0 to 99.
			list.addDouble((double)t, new Double((double)(t%100)));
		}
		list.close();
		// The megabyte figure uses integer division, so anything under 1 MB prints as 0.
		System.out.println("[Double] "+count+" entries. " + temp.length() + " bytes. " + ((temp.length()/1024/1024))+" MB.");
		temp.delete();

		temp = File.createTempFile("woot", "toot");
		System.out.println(temp.getAbsolutePath());
		header = new ChunkHeader(data.length);
		header.setHeaderData(data);
		ByteList list2 = new ByteList(temp, header);
		for(long t=0;t<count;t++){
			list2.addByte((double)t, new Byte((byte)(t%100)));
		}
		list2.close();
		System.out.println("[Byte] "+count+" entries. " + temp.length() + " bytes. " + ((temp.length()/1024/1024))+" MB.");
		temp.delete();
	}
}
