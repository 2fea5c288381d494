/*
 * Base for time-indexed lists kept on disk through a ChunkList wrapped by a SplitChunkList. Each
 * event is one byte record: the time as a double in bytes 0-7, then a payload the subclass encodes
 * into the shared byteContainer. add builds the record under a lock keyed by canonical path,
 * passes the previous time and value to the aggregate tracking, then appends the record. Reads
 * fetch a record by index and decode its time or value. getIndex finds events by time with a chunk
 * lookup and a bounded search, and getMultipleAggregateValues slices a time span into equal blocks
 * and asks for one aggregate per block.
 */
package utils.dataservice.local.datalist.split;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import utils.dataservice.gziplist.ChunkHeader;
import utils.dataservice.gziplist.ChunkList;
import utils.dataservice.gziplist.IndexHelper;
import utils.dataservice.gziplist.MemoryChunk;
import utils.dataservice.gziplist.SplitChunkList;
import utils.dataservice.gziplist.aggregator.AggregateQueryMetadata;
import utils.dataservice.gziplist.util.TypeCoverter;
import utils.dataservice.local.ListLock;
import utils.dataservice.local.LocalDataList;

public abstract class SplitTimedList extends LocalDataList {

	protected SplitChunkList splitChunklist;
	protected ChunkList sourceList;
	/**
	 * Reused write buffer: bytes 0-7 hold the time, so subclasses must size it to at least 8 and
	 * write payload from offset 8.
	 */
	protected byte[] byteContainer;

	/**
	 * Previous event's value and time, handed to addAggregateEvent on the next add; the
	 * constructor restores the value from the last stored event, but the time always starts as
	 * NaN.
	 */
	protected Object mostRecentValue = null;
	protected double mostRecentTime = Double.NaN;
	private byte[] listAggregatorTypes;
	/**
	 * Lock key; the canonical form makes a relative and an absolute path to one file share the
	 * same lock.
	 */
	private String canPath;

	public SplitTimedList(File fileName, byte[] listAggregatorTypes, long nativeBlockSize) throws IOException {
		this(fileName, listAggregatorTypes, true, nativeBlockSize);
	}

	public SplitTimedList(File fileName, byte[] listAggregatorTypes, ChunkHeader existingHeader, long nativeBlockSize) throws IOException {
		this(fileName, listAggregatorTypes, true, existingHeader, nativeBlockSize);
	}

	public SplitTimedList(File fileName, byte[] listAggregatorTypes, boolean includeHeader, long nativeBlockSize) throws IOException {
		this(fileName, listAggregatorTypes, includeHeader, null, nativeBlockSize);
	}

	public SplitTimedList(File fileName, byte[] listAggregatorTypes, boolean includeHeader, ChunkHeader existingHeader, long nativeBlockSize) throws IOException {
		super(fileName);

		canPath = fileName.getCanonicalPath();
		sourceList = new ChunkList(fileName, listAggregatorTypes, existingHeader);
		splitChunklist = new SplitChunkList(sourceList, nativeBlockSize);
		// Must run before any add, which writes the time straight into byteContainer.
		initializeByteContainer();
		this.splitChunklist.readLastAggregate(this);
		this.listAggregatorTypes = listAggregatorTypes;
		
		// Reload the last stored value so the first add after reopening gives the aggregator a
		// real previous value; a parse failure is printed and leaves it null.
		if (splitChunklist.getSize() > 0) {
			byte[] result = splitChunklist.getEvent(splitChunklist.getSize()-1);
			try {
				this.mostRecentValue = parseEventValue(result);
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	public abstract void initializeByteContainer();
	
	public abstract int writeEventData(Object o) throws Exception;
	
	public abstract Object parseEventValue(byte[] data) throws Exception;
	
	public void writeHeader() throws IOException {
		splitChunklist.writeHeader();
	}
	
	/**
	 * Walks the base file and each successor from SplitChunkList.iterate, stopping at the first
	 * one that does not exist.
	 */
	public File[] getTimedListFiles() {
		ArrayList<File> list = new ArrayList<File>();
		File f = file;
		while (f.exists()) {
			list.add(f);
			f = SplitChunkList.iterate(f);
		}
		return list.toArray(new File[0]);
	}

	public long size() {
		return splitChunklist.getSize();
	}

	/**
	 * Reallocates only when too small and copies the old bytes, which keeps the time prefix
	 * already written; the buffer never shrinks, so after a 100-byte record a 10-byte one reuses
	 * the 100-byte array.
	 */
	protected void growByteContainer(int requiredLength) {
		if (byteContainer.length < requiredLength) {
			byte[] tmp = new byte[requiredLength];
			System.arraycopy(byteContainer, 0, tmp, 0, byteContainer.length);
			byteContainer = tmp;
		}
	}

	public void add(double time, Object value) {
		try {
			// Serializes writers on the same file and also guards the shared byteContainer, which
			// every add overwrites.
			synchronized (ListLock.INSTANCE.getListLock(canPath)) {
				// The time goes in first so that a later growByteContainer call copies it into the
				// larger buffer.
				TypeCoverter.doubleToByte(time, byteContainer, 0);

				// grow byteContainer if necessary
				int dataLength = writeEventData(value);

				// pass these to ChunkList for AggregateChunk calculations
				splitChunklist.addAggregateEvent(time, value, mostRecentTime, mostRecentValue);
				// Updated only after the aggregate call, so that call sees the previous event
				// rather than this one.
				this.mostRecentValue = value;
				this.mostRecentTime = time;
				
				splitChunklist.addEvent(time, byteContainer, dataLength);
			}
		} catch (Exception x) {
			System.err.println("Unable to add event "	+ x.getLocalizedMessage());
			x.printStackTrace();
		}
		
		
	}

	/**
	 * Decodes the 8-byte time prefix; a missing record or any exception gives NaN instead of
	 * throwing.
	 */
	public double getTime(long eventNumber) {
		try {
			byte[] b = splitChunklist.getEvent(eventNumber);
			if (b == null) {
				return Double.NaN;
			}
			return TypeCoverter.byteToDouble(b, 0);
		} catch (Exception x) {
			System.err.println("Unable to get event " + eventNumber + ": "
					+ x.getMessage());
			x.printStackTrace();
			return Double.NaN;
		}
		
	}

	public Object getValue(long eventNumber) {
		try {
			byte[] b = splitChunklist.getEvent(eventNumber);
			if (b == null) {
				return null;
			}
			return parseEventValue(b);
		} catch (Exception x) {
			System.err.println("Unable to get event " + eventNumber + " - "	+ x.getLocalizedMessage());
			x.printStackTrace();
			return null;
		}
	}

	/**
	 * Clamps to [0, size) with an exclusive end: for size 10, (-3, 15) reads indices 0 to 9, and a
	 * start of 12 with an end of 5 becomes (5, 5), an empty array.
	 */
	public Double[] getTimes(long startIndex, long endIndex) {

		endIndex = Math.min(endIndex, this.size());
		startIndex = Math.min(Math.max(startIndex, 0), endIndex);
		
		Double[] tmp = new Double[(int) (endIndex - startIndex)];
		for (int i = 0; i < tmp.length; i++) {
			tmp[i] = new Double(getTime(startIndex + i));
		}
		return tmp;
	}

	public Object[] getValues(long startIndex, long endIndex) {

		endIndex = Math.min(endIndex, this.size());
		startIndex = Math.min(Math.max(startIndex, 0), endIndex);
		

		Object[] tmp = new Object[(int) (endIndex - startIndex)];
		for (int i = 0; i < tmp.length; i++) {
			tmp[i] = getValue(startIndex + i);
		}
		return tmp;
	}

	/**
	 * These first/last accessors return null for an empty list rather than NaN.
	 */
	public Object getLastValue() {
		if (this.size() == 0) {
			return null;
		}

		return getValue(this.size() - 1);
	}

	public Double getLastTime() {
		if (this.size() == 0) {
			return null;
		}

		return new Double(getTime(this.size() - 1));
	}

	public Object getFirstValue() {
		if (this.size() == 0) {
			return null;
		}

		return getValue(0);
	}

	public Double getFirstTime() {
		if (this.size() == 0) {
			return null;
		}
		return new Double(getTime(0));
	}

	
	static long total = 0;
	public void close() throws IOException {

		splitChunklist.close();
	}

	public void flush() throws IOException {
		splitChunklist.flush();
	}
	
	public Object[] getSpecificAggregateValues(long startIndex, long endIndex, byte[] aggTypes, AggregateQueryMetadata metadata) throws IOException{
		// Each bound is clamped into [0, size] on its own, so unlike getTimes the start can end up
		// past the end.
		startIndex = Math.min(this.size(), Math.max(startIndex, 0));
		endIndex = Math.min(this.size(), Math.max(endIndex, 0));

		Object[] results = splitChunklist.getAggregateValue(this, startIndex, endIndex, aggTypes, metadata);

		return results;
	}

	long prevStart = 0;
	double prevBlock = 0;
	int prevCount = 0;
	public Object[] getMultipleAggregateValues(double beginTime, double blockMS, int count, byte agg) throws IOException {
		// Prints only when the start, block size and count all differ from the previous call; the
		// stored start is truncated to a long.
		if(beginTime != prevStart && blockMS != prevBlock && prevCount != count) {
			System.out.println("New Request: getMultipleAggregateValues ... " + beginTime + ", blockMS=" + blockMS + ", count=" + count);
			prevStart = (long)beginTime;
			prevBlock = blockMS;
			prevCount = count;
		}

		byte[] aggValues = new byte[1];
		aggValues[0] = agg;

		// An empty list returns all nulls, whereas blocks outside the data range get NaN.
		Object[] tmp = new Object[count];
		if (this.size() == 0) {
			return tmp;
		}

		Double startTime = getFirstTime( );
		Double endTime = getLastTime( );
		if (startTime == null || endTime == null) {
			return tmp;
		}
		for (int i = 0; i < tmp.length; i++) {
			// Blocks are consecutive and equal: with beginTime 1000 and blockMS 500, block 2 spans
			// 2000 to 2500.
			double startBlock = beginTime + (i * blockMS);
			double endBlock = startBlock + blockMS;
			
			if (endBlock < startTime || startBlock > endTime) {
				// no data in this range
				tmp[i] = new Double(Double.NaN);
				continue;
			}
			
			// Start is the event at or after startBlock; the end lookup with both flags false
			// gives the last event at or before endBlock.
			long startIndex = this.getIndex(startBlock);
			
			long endIndex = this.getIndex(endBlock, false, false);

			boolean include = true;
			
			// If start and end index are equal, then make sure the
			// the event selected is within the endTime
			if (startIndex == endIndex) {
				// Equal indices can come from an event outside the block, so its time is checked
				// before aggregating.
				double oneT = getTime(startIndex);
				if (oneT < startBlock || oneT > endBlock) {
					// no data
					include = false;
				}
			}
			if (include) {
				AggregateQueryMetadata queryMetadata = new AggregateQueryMetadata();
				queryMetadata.startTime = startBlock;
				queryMetadata.endTime = endBlock;
				Object[] obj = getSpecificAggregateValues(startIndex, endIndex, aggValues, queryMetadata);
				
				// Only one aggregate type was requested, so only the first result is kept.
				tmp[i] = obj[0];
			} else {
				tmp[i] = new Double(Double.NaN);
			}
		}
		return tmp;
	}
	
	public long getIndex(double time) {
		return getIndex(time, true, true);
	}
	
	// if time is within event range, if 'after' find event after
	// if exact match, return that
	public long getIndex(double time, boolean exactMatch, boolean after) {
		// A return of -1 means the time is in no stored chunk, so the in-memory chunk's index
		// range is searched instead.
		long chunk = splitChunklist.getChunkForTimestamp(time);

		long startIndex = 0;
		long endIndex = 0;
		if (chunk != -1) {
			startIndex = IndexHelper.getChunkStartIndex(chunk);
			endIndex =  Math.min(this.size(), IndexHelper.getChunkEndIndex(chunk));
		} else {
			// might be a memory chunk
			startIndex = splitChunklist.getMemoryChunkStart();
			endIndex = Math.min(splitChunklist.getSize(), startIndex + MemoryChunk.EVENT_COUNT);
		}
		
		// The end index is made inclusive here.
		return getIndexOrNearestAfter(time, startIndex, endIndex-1, exactMatch, after);
	}
	
	/**
	 * Searches inclusive bounds: binary search until at most 20 events remain, then a linear scan.
	 * With after, it returns the first event at or past the time, or end+1 if none is; without it,
	 * the last event before a later one, or end.
	 */
	private long getIndexOrNearestAfter(double time, long startIndex, long endIndex, boolean exactMatch, boolean after) {

		if (startIndex > endIndex) {
			// nothing left
			return startIndex;
		} else if (startIndex == endIndex) {
			// A one-event range is returned without comparing its time.
			return startIndex;
		}
		
		if (endIndex - startIndex <= 20) {
			// only search 20 events
			for (long i = startIndex; i <= endIndex; i++) {
				double testTime = getTime(i);
				if (testTime == time) {
					if (exactMatch) {
						return i;
					} else {
						if (after) {
							return i;
						} else {
							// An exact hit without exactMatch and without after steps back one,
							// which can fall just before startIndex.
							return i-1;
						}
					}
				}
				if (after) {
					if (testTime > time) {
						return i;
					}
				} else {
					if (testTime > time) {
						return Math.max(startIndex, i-1);						
					}
				}
				if (i == endIndex) {
					if (after) {
						return i+1; 
					} else {
						// if no after, and not found, return this one
						return i;
					}
				}				
			}
		}
		
		// The midpoint stays in whichever half is searched: 0 to 100 splits at 50 into 0 to 50 or
		// 50 to 100, narrowing until the linear scan takes over.
		long midIndex = ((endIndex - startIndex)/2) + startIndex;
		double midTime= getTime(midIndex);
		
		if(time < midTime) {
			// look in first half
			return getIndexOrNearestAfter(time, startIndex, midIndex, exactMatch, after);
		} else if (time > midTime) {
			// look in second half
			return getIndexOrNearestAfter(time, midIndex, endIndex, exactMatch, after);
		} else {
			// An exact hit on the midpoint is returned whatever the flags.
			return midIndex;
		}
	}
	
	
}
