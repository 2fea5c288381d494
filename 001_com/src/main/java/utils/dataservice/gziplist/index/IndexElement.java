/*
 * Holds one entry of the chunk index: where a chunk sits in the data file, the time span it covers
 * and whether it is temporary. It also converts that entry to and from a fixed-length binary
 * record. The chunk number is not part of the record; fromStream receives it from the reader,
 * which numbers entries by their order in the index file. IndexHelper maps that number to an event
 * range for contains and tells aggregate entries apart for toString.
 */
package utils.dataservice.gziplist.index;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.dataservice.gziplist.IndexHelper;
import utils.stream.StreamUtils;

public class IndexElement {
	/**
	 * Bytes per serialized record; toStream writes a boolean, a long and two doubles, and
	 * IndexList steps file pointers and sizes blocks by this value.
	 */
	private static long INDEX_ELEMENT_SIZE = 25;
	protected long chunkIndex;
	protected long filePointerPosition;
	protected double startTime;
	protected double endTime;
	protected boolean isTemporary;

	public IndexElement(boolean isTemporary,long filePointerPosition, long chunkIndex, double startTime, double endTime) {
		this.isTemporary = isTemporary;
		this.chunkIndex = chunkIndex;
		this.filePointerPosition = filePointerPosition;
		this.startTime = startTime;
		this.endTime = endTime;
	}
	public double getStartTime(){
		return startTime;
	}
	public double getEndTime(){
		return endTime;
	}
	public boolean isTemporary(){
		return isTemporary;
	}
	public void setIsTemporary(boolean isTemporary){
		this.isTemporary = isTemporary;
	}
	public static long getIndexElementSize() {
		return INDEX_ELEMENT_SIZE;
	}
	public void toStream(OutputStream outStream) throws IOException{
		StreamUtils.writeBoolean(outStream, isTemporary);
		StreamUtils.writeLong(outStream, filePointerPosition);
		StreamUtils.writeDouble(outStream, startTime);
		StreamUtils.writeDouble(outStream, endTime);
		
	}
	public static IndexElement fromStream(InputStream inStream,long chunkIndex) throws IOException{
		// Fields must be read in exactly the order toStream writes them, since the record carries
		// no field markers.
		boolean isTemporary = StreamUtils.readBoolean(inStream);
		long filePointerPosition = StreamUtils.readLong(inStream);
		double startTime = StreamUtils.readDouble(inStream);
		double endTime = StreamUtils.readDouble(inStream);
		return new IndexElement(isTemporary,filePointerPosition, chunkIndex,startTime,endTime);
	}
	// 0 if the element index lies in this chunk, 1 if the chunk starts after it, -1 otherwise
	public int contains(long elementIndex) {
		long startIndex = IndexHelper.getChunkStartIndex(chunkIndex);
		long endIndex = IndexHelper.getChunkEndIndex(chunkIndex);
		// The end index is exclusive, so an index equal to endIndex falls in the next chunk and
		// yields -1.
		if((startIndex<=elementIndex)&&(endIndex>elementIndex)) return 0;
		if(startIndex>elementIndex) return 1;
		return -1;
	}
	public long getFilePointerPosition(){
		return filePointerPosition;
	}
	public long getChunkIndex(){
		return chunkIndex;
	}
	@Override
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		if(!IndexHelper.isAggregateChunk(chunkIndex)) buffer.append("Index Element :  fp = ").append(filePointerPosition);
		else buffer.append("Aggregate Element : fp = ").append(filePointerPosition);
		return buffer.toString();
	}
}
