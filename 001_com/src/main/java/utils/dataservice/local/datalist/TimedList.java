/*
 * Stores time-stamped values as byte events in a ChunkList, and each subclass chooses how a value
 * is encoded after the 8-byte time stamp at offset 0. Writes go through add, which fills the
 * reused byteContainer under a lock fetched from ListLock by the file's canonical path, feeds the
 * previous and new values to the list's aggregate tracking, then appends the event. Reads fetch an
 * event's bytes by index and decode either the time stamp or, through parseEventValue, the value.
 * Time lookups pick a candidate chunk and search it by time stamp, and block aggregation builds on
 * those lookups.
 */
package utils.dataservice.local.datalist;

import java.io.File;
import java.io.IOException;

import utils.dataservice.gziplist.ChunkHeader;
import utils.dataservice.gziplist.ChunkList;
import utils.dataservice.gziplist.IndexHelper;
import utils.dataservice.gziplist.MemoryChunk;
import utils.dataservice.gziplist.aggregator.AggregateQueryMetadata;
import utils.dataservice.gziplist.util.TypeCoverter;
import utils.dataservice.local.ListLock;
import utils.dataservice.local.LocalDataList;

abstract public class TimedList extends LocalDataList{
	
	protected ChunkList list;
	/**
	 * Scratch buffer reused by every add on this instance: bytes 0 to 7 take the time stamp, and
	 * the subclass writes the value after it.
	 */
	protected byte [] byteContainer;
	
	/**
	 * Previous event handed to addAggregateEvent. The constructor restores the value from the last
	 * stored event, but the time stays NaN until the first add.
	 */
	protected Object mostRecentValue = null;
	protected double mostRecentTime = Double.NaN;
	
	public TimedList(File file, byte[] listAggregatorTypes) throws IOException {
		this(file, listAggregatorTypes, true);
	}
	
	public TimedList(File file, byte[] listAggregatorTypes, ChunkHeader header) throws IOException {
		this(file, listAggregatorTypes, true, header);
	}
	
	public TimedList(File file, byte[] listAggregatorTypes, boolean create) throws IOException {
		this(file, listAggregatorTypes, create, null);
	}
		
	public TimedList(File file, byte[] listAggregatorTypes, boolean create, ChunkHeader header) throws IOException {
		super(file);
		// Passed to ListLock in add, so instances opened on one file through different path
		// spellings ask for the same lock.
		this.canPath = file.getCanonicalPath();
		list = new ChunkList(file, listAggregatorTypes, header);
		initializeByteContainer();
		list.readLastAggregate(this);
		this.listAggregatorTypes = listAggregatorTypes;
		
		// Decoding failures are printed and leave mostRecentValue null.
		if(list.getSize()>0){
			byte []b = list.getEvent(list.getSize()-1);
			try{
				this.mostRecentValue = parseEventValue(b);
			}catch(Throwable t){
				t.printStackTrace();
			}
		}
	}

	public void setReadCacheMaximumSizeBytes(int maxByte){
		list.setReadCacheMaximumSizeBytes(maxByte);
	}
	
	abstract public void initializeByteContainer();
	
	/**
	 * Writes the given value after the time stamp in the byte container and
	 * returns the number of bytes used in total.
	 */
	abstract public int writeEventData(Object value) throws Exception;
	
	abstract public Object parseEventValue(byte [] b) throws Exception;
	
	private byte []listAggregatorTypes;
	private String canPath;
	public void writeHeader() throws IOException{
		list.writeHeader();
	}
	
	public File getTimedListFile(){
		return file;
	}
	
	public long size() {
		return list.getSize();
	}
	
	public long getSizeOnDisk() {
		return list.getSizeOnDisk();
	}

	/**
	 * Grows the buffer only when it is too small and copies the old bytes, so a time stamp already
	 * written survives; it never shrinks.
	 */
	protected void growByteContainer(int targetSize){
		if(byteContainer.length < targetSize){
			byte [] tmp = new byte[targetSize];
			System.arraycopy(byteContainer, 0, tmp, 0, byteContainer.length);
			this.byteContainer = tmp;
		}
	}
	
	/**
	 * The time stamp goes in first and the value after it, and the aggregate is updated with the
	 * previous value before the mostRecent fields move to this one. Any exception is printed and
	 * the event is not stored, though a failure in addEvent comes after the mostRecent fields have
	 * already changed.
	 */
	public void add(double timeStamp, Object value) {
		try{ 
			synchronized(ListLock.INSTANCE.getListLock(canPath)){
				TypeCoverter.doubleToByte(timeStamp, byteContainer, 0);
				int dataSize = writeEventData(value);
				
				// create a new all values aggregate 
				this.list.addAggregateEvent(timeStamp, value, mostRecentTime, mostRecentValue);
				mostRecentValue = value;
				mostRecentTime=timeStamp;
						
				list.addEvent(timeStamp, byteContainer, dataSize);
			}
		} catch (Exception e) {
			System.err.println("Unable to add event "+e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	public double getTime(long eventIndex) {
		try {
			// Returns NaN when the event is missing or cannot be read.
			byte [] b = list.getEvent(eventIndex);
			if(b==null) return Double.NaN;
			return TypeCoverter.byteToDouble(b, 0);
		} catch (Exception e) {
			System.err.println("Unable to get event " + eventIndex +": "+ e.getMessage());
			e.printStackTrace();
		} 		
		return Double.NaN;
	}

	public Object getValue(long eventIndex) {
		try {
			byte [] b = list.getEvent(eventIndex);
			if(b==null) return null;
			return parseEventValue(b);
		} catch (Exception e) {
			System.err.println("Unable to get event " + eventIndex + " - "+ e.getLocalizedMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Clamps the range to 0..size. For example, size 10 and range -3 to 15 yield the 10 times at
	 * indices 0 to 9, and a reversed range yields an empty array.
	 */
	public Double[] getTimes(long startInclusive, long endExclusive){
		endExclusive = Math.min(endExclusive, size());
		startInclusive = Math.max(startInclusive, 0);
		Double []tmp = new Double[(int)Math.max(0, endExclusive - startInclusive)];
		for(int i = 0 ; i < tmp.length ; i ++ ){
			tmp[i] = new Double(getTime(startInclusive+i));
		}
		return tmp;
	}
	
	public Object[] getValues(long startInclusive, long endExclusive){
		endExclusive = Math.min(endExclusive, size());
		startInclusive = Math.max(startInclusive, 0);
		Object []tmp = new Object[(int)Math.max(0, endExclusive - startInclusive)];
		for(int i = 0 ; i < tmp.length ; i ++ ){
			tmp[i] = getValue(startInclusive+i);
		}
		return tmp;
	}
	
	/**
	 * The first and last accessors return null on an empty list.
	 */
	public Object getLastValue(){
		if(size()==0) return null;
		return getValue(size()-1);
	}
	
	public Double getLastTime(){
		if(size()==0) return null;
		return new Double(getTime(size()-1));
	}
	
	public Object getFirstValue(){
		if(size()==0) return null;
		return getValue(0);
	}
	
	public Double getFirstTime(){
		if(size()==0) return null;
		return new Double(getTime(0));
	}
	
	static long total = 0;
	
	public void close() throws IOException {
		list.close();
	}
	
	public void flush() throws IOException{
		list.flush();
	}
	
	public Object []getSpecificAggregateValues(long startEvent, long endEvent, byte []agg, AggregateQueryMetadata aggOutput) throws IOException{
		startEvent = Math.min(size(), Math.max(startEvent, 0));
		endEvent = Math.min(size(), Math.max(endEvent, 0));
		
		Object []results = list.getAggregateValue(this, startEvent, endEvent, agg, aggOutput);
		return results;
	}
	
	long prevStart = 0;
	double prevBlock = 0;
	int prevCount = 0;
	/**
	 * Splits time from startEvent into count blocks of blockSizeMS and aggregates each block with
	 * the single given aggregator; entries stay null if the list is empty. The prev fields only
	 * decide when to log.
	 */
	public Object []getMultipleAggregateValues(double startEvent, double blockSizeMS, int count, byte aggregator) throws IOException{
		if(startEvent != prevStart && blockSizeMS != prevBlock && prevCount != count){
			System.out.println("New Request: getMultipleAggregateValues ... "+startEvent + ", blockMS="+blockSizeMS+", count="+count);
			prevStart = (long)startEvent;
			prevBlock = blockSizeMS;
			prevCount = count;
		}
		
		byte []agg = new byte[1];
		agg[0]= aggregator;
		
		Object []tmp = new Object[count];
		
		if(size() ==0) return tmp;
		
		Double startTime = getFirstTime();
		Double endTime = getLastTime();
		
		if(startTime == null || endTime == null) return tmp;
		
		for( int i = 0 ; i < tmp.length ; i ++ ){
			// For example, startEvent 1000 and blockSizeMS 500 give block 2 the range 2000 to
			// 2500.
			double startBlockMS = startEvent + i*blockSizeMS;
			double endBlockMS = startBlockMS + blockSizeMS;
			
			// Blocks lying wholly before the first or after the last time stamp get NaN without
			// any search.
			if(endBlockMS < startTime || startBlockMS > endTime){
				tmp[i] = new Double(Double.NaN);
				continue;
			}
			
			long startIndex = getIndex(startBlockMS);
			long endIndex = getIndex(endBlockMS, false, false);
			
			boolean haveData = true;
			// When both searches land on one index, that event must still fall inside the block,
			// or the block gets NaN.
			if( startIndex == endIndex ){
				// only one point. Make sure it's in the range
				// otherwise return a NaN
				double t = getTime(startIndex);
				if( t < startBlockMS || t > endBlockMS){
					haveData = false;
				}
			}
	
			if(haveData){
				AggregateQueryMetadata metadata = new AggregateQueryMetadata();
				metadata.startTime = startBlockMS;
				metadata.endTime = endBlockMS;
				
				Object []obj = getSpecificAggregateValues(startIndex, endIndex, agg, metadata);
				tmp[i] = obj[0];
			}else{
				tmp[i] = new Double(Double.NaN);
			}
		}
		
		return tmp;
	}

	public long getIndex(double timeMS){
		return getIndex(timeMS, true, true);
	}
	
	/**
	 * Searches only the chunk ChunkList reports for this time, or the in-memory chunk when it
	 * reports -1.
	 */
	public long getIndex(double timeMS, boolean exactMatch, boolean after){
		long startIndex = 0;
		long endIndex = 0;
		
		// get the chunk that should contain it
		long chunk = list.getChunkForTimestamp(timeMS);
		if(chunk !=-1){

			startIndex = IndexHelper.getChunkStartIndex(chunk);
			endIndex = Math.min(size(), IndexHelper.getChunkEndIndex(chunk));
		}else{
			// not in quantized data. Try the block vector and use its indices
			startIndex = list.getMemoryChunkStart();
			endIndex = Math.min(list.getSize(), startIndex+MemoryChunk.EVENT_COUNT);
		}

		return getIndexOrNearestAfter(timeMS, startIndex, endIndex-1, exactMatch, after);
	}
	
	/**
	 * Narrows the range by binary search until it spans at most 20, then scans it. With after set,
	 * an exact match or the first later time is returned, and high+1 if the scan reaches the end.
	 * Otherwise an exact match gives the index before it unless exactOnly is set, and a later time
	 * gives the index before it, never below low. For example, times 0, 10, 20 and target 15 give
	 * 2 with after and 1 without.
	 */
	private long getIndexOrNearestAfter(double timeMS, long low, long high, boolean exactOnly, boolean after){
		if(low > high){
			return low;// this would indicate there is nothing in this block.
		}
		
		if(low==high) return low;// only one choice
		
		if(high - low <=20){
			for(long i = low; i <= high ; i ++ ){
				double t = getTime(i);
				if(t == timeMS){ 
					if(exactOnly || after) return i;
					else return i-1;
				}
				if(after){
					if(t > timeMS) return i;
				}else{
					if(t > timeMS) return Math.max(low, i-1);
				}
				if(i == high){ // reached the end
					if(after) return i+1;
					return i;					
				}
			}
		}
		
		// try binary search
		long midPoint = ((high-low)/2)+low;
		double midTime = getTime(midPoint);
		
		if(timeMS < midTime){
			return getIndexOrNearestAfter(timeMS, low, midPoint, exactOnly, after);
		}else if(timeMS > midTime){
			return getIndexOrNearestAfter(timeMS, midPoint, high, exactOnly, after);
		}else{
			return midPoint;
		}
	}
}
