package utils.dataservice.gziplist;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import utils.dataservice.DataList;
import utils.dataservice.gziplist.aggregator.AggregateQueryMetadata;
import utils.dataservice.gziplist.aggregator.Aggregator;
import utils.dataservice.gziplist.index.IndexElement;
import utils.dataservice.gziplist.index.IndexList;
import utils.dataservice.gziplist.stream.RandomAccessInputStream;
import utils.dataservice.gziplist.stream.RandomAccessOutputStream;
import utils.dataservice.gziplist.util.Cache;
import utils.dataservice.gziplist.util.ClearableBufferedInputStream;

/**
 * This class implements an append-only compressed long list.
 * The list is essentially an index list of chunks
 * The chunks are appended to in the file and any gaps left by the index list
 * are filled by each chunk following the one before, sequentially.
 *
 */
public class ChunkList implements ChunkListAPI
{
	/**
	 * -1 means no chunk has been placed yet. writeMemoryChunk then puts the first chunk after the
	 * header and the first index list block.
	 */
	protected long chunkFilePointer = -1;
	protected IndexList index;
	protected MemoryChunk memoryChunk;
	protected AggregateChunk aggregateChunk;
	protected ClearableBufferedInputStream inStream;
	protected BufferedOutputStream outStream;
	protected ClearableBufferedInputStream tempInStream;
	protected BufferedOutputStream tempOutStream;
	protected File file;
	protected File tempFile;
	
	protected Cache readChunkCache;
	protected long readChunkCacheMaximumByteSize = -1;
	protected long readChunkCacheSizeBytes = 0;
	
	private Object LIST_LOCK = new Object();
	
	
	/*
	 * This is a set of variables used to cache the previous Aggregate Chunk read
	 * It gives a minor performance improvement to avoid reading in a byte array several times
	 */
	AggregateChunk previousChunk = null;
	long previousChunkFP = -1;
	long startOffset = 0;
	
	private boolean USE_AGGREGATE_DATA = true;
	
	private static final boolean DO_NOT_SAVE_IF_NO_DATA_ADDED = true;
	
	/**
	 * If no new events have been added this cycle,
	 * there is no need to attempt another save.
	 * Set to FALSE on every write
	 * Set to TRUE on any add
	 * Check in method writeMemoryChunk, and terminate if there is nothing new being saved
	 */
	private boolean saveIsRequired = false;
	
	
	private ChunkHeader header;
	private boolean useAggregates;
	
	protected byte[] aggregatorTypes;
	
	public ChunkList(final File file,byte[] aggregatorTypes,ChunkHeader header)
			throws IOException 
	{
		readChunkCache = new Cache();
		this.header = header;
		
			this.aggregatorTypes = aggregatorTypes;
			// Aggregates are kept only when the type array is non-null and non-empty.
			this.useAggregates = (aggregatorTypes !=null) && (aggregatorTypes.length !=0);
			this.initChunkList(file);
			
	}
	
	protected void initChunkList(final File file) throws IOException
	{
		synchronized(LIST_LOCK)
		{
	
			this.file = file;
			this.tempFile = getTempFile(file);
			
			synchronized(LIST_LOCK)
			{
		
				// The streams and aggregators must exist before readHeaderAndIndexList runs,
				// because recovery may write a chunk and its aggregate.
				this.inStream = new ClearableBufferedInputStream(new RandomAccessInputStream(file),500);
				this.outStream = new BufferedOutputStream(new RandomAccessOutputStream(file));
				
				this.tempInStream = new ClearableBufferedInputStream(new RandomAccessInputStream(tempFile),500);
				this.tempOutStream = new BufferedOutputStream(new RandomAccessOutputStream(tempFile));
			
				this.memoryChunk = new MemoryChunk();
				this.aggregateChunk = new AggregateChunk();
				if(useAggregates)
					this.aggregateChunk.addAggregators(this.aggregatorTypes);
				
				try
				{
					this.readHeaderAndIndexList();
				}
				catch(IOException e)
				{
					try{this.tempOutStream.close();}catch(Throwable t){t.printStackTrace();}
					try{this.tempInStream.close();}catch(Throwable t){t.printStackTrace();}
					try{this.outStream.close();}catch(Throwable t){t.printStackTrace();}
					try{this.inStream.close();}catch(Throwable t){t.printStackTrace();}
					try{PooledRAFile.close(this.file);}catch(Throwable t){t.printStackTrace();}
					try{PooledRAFile.close(this.tempFile);}catch(Throwable t){t.printStackTrace();}
					throw e;
				}
			}
		}
	}
	
	public void setReadCacheMaximumSizeBytes(long sizeBytes)
	{
		this.readChunkCacheMaximumByteSize = sizeBytes;
	}
	/**
	 * Standard Constructor
	 * @param file The file required to read from and write to
	 * @param aggregatorTypes the aggregator types to maintain
	 * @throws IOException
	 */
	public ChunkList(final File file,byte[] aggregatorTypes)
			throws IOException 
	{
		this(file,aggregatorTypes,null);
	}

	/**
	 * Get the full path and file name for the temporary file that memory chunks
	 * will be written to while being compressed.
	 * This allows the actual file to be preserved in the case of a power failure
	 * during the compression process.
	 * @param file the final file
	 * @return the temporary file name
	 */
	private File getTempFile(final File file) {
		// For example, /data/x.gz gives /data/.x.gz.tmp. A file with no parent gives a relative
		// .x.gz.tmp.
		final String name = file.getName();
		final File parentDir = file.getParentFile();
		String path = "";
		if(parentDir != null) {
			path = file.getParentFile().getPath();
			path += File.separator;
		}
		path = path + "." + name + ".tmp";
		return new File(path);
	}

	/**
	 * The size of this list on the disk
	 * @return the length of the file in bytes
	 */
	public long getSizeOnDisk()
	{
		return this.file.length();
	}
	
	public void writeHeader() throws IOException
	{
		if(this.header !=null)
		{
			this.seekFilePointer(0,true);
			this.header.writeHeader(this.outStream);
			this.outStream.flush();
		}
	}
	
	private void readHeaderAndIndexList() throws IOException {
		
		this.index = new IndexList(this.file,LIST_LOCK);
		try
		{
			final long length = PooledRAFile.length(this.file);
			if (length > 0) {
				
				if(this.header !=null)
				{
					this.seekFilePointer(0L,true);
					this.header.readHeader(this.inStream);
					this.startOffset = this.header.getTotalChunkHeaderSize();
				}
					
			System.out.println("Reading Index List of file "+file.getCanonicalPath());
				this.index.readIndex(this.startOffset);
							
				final long finalChunkIndex = index.getChunkCount() - 1;
	
				// read the last index element and if it is for a memory chunk,
				// read it in again to the memory chunk
				IndexElement element = this.index.fetchIndexElement(finalChunkIndex);
				// An empty index gives -1 here; fetchIndexElement then yields null and there is
				// nothing to reload.
				if(element == null)
					return;
				if (IndexHelper.isAggregateChunk(element.getChunkIndex())) {
					// An aggregate is last on file
					this.chunkFilePointer = Math.max(PooledRAFile.length(this.file), this.index.getEndIndexChunkPointer());
					this.memoryChunk.resetMemoryChunk();
					this.memoryChunk.setChunkIndex(finalChunkIndex + 1);
				} else {
					final DiskChunk chunk;
					if (element.isTemporary()) {
						System.out.println("A previous error occurred when writing the last element to the list - attempting to perform recovery from temporary backup");
						(new Exception("Reading from temporary chunk..")).printStackTrace();
						this.seekTempFilePointer(0L);
						chunk = DiskChunk.fromStream(this.tempInStream, finalChunkIndex);
					} else {
						this.seekFilePointer(element.getFilePointerPosition());
						chunk = DiskChunk.fromStream(this.inStream, finalChunkIndex);
					}
	
					final int recordCount = chunk.getRecordCount();
					// A partial last chunk is pulled back into memory and its index element
					// removed. Later adds extend it, and it is rewritten at its old file position.
					if (recordCount != Chunk.EVENT_COUNT) {
						// Maximum chunk size not reached
						this.memoryChunk.loadFrom(chunk, finalChunkIndex);
						this.saveIsRequired = true;
						final IndexElement ielem = this.index.removeLastElement();
						this.memoryChunk.startTime=ielem.getStartTime();
						this.memoryChunk.endTime=ielem.getEndTime();
						this.chunkFilePointer = element.getFilePointerPosition();
					} else if (element.isTemporary()) {
						// reinstate a failed chunk
						System.out.println("Reloading temporary chunk into memory so that it can be rewritten");
						this.memoryChunk.loadFrom(chunk, finalChunkIndex);
						this.saveIsRequired = true;
						this.index.removeLastElement();
						this.chunkFilePointer = element.getFilePointerPosition();
	
						// cycle the Memory Chunk, this will write it to
						// the os file and create the associated AggregateChunk
						this.cycleMemoryChunk();
	
					} else {
						// The Chunk is complete,
						this.chunkFilePointer = Math.max(PooledRAFile.length(this.file), this.index.getEndIndexChunkPointer());
						this.memoryChunk.resetMemoryChunk();
						this.memoryChunk.setChunkIndex(finalChunkIndex + 1);
					}
				}
			}
		else
		{
			// A new, empty file gets the header first, so chunk offsets start after it.
			if(this.header !=null)
			{
				this.startOffset = this.header.getTotalChunkHeaderSize();
				this.header.writeHeader(this.outStream);
				this.outStream.flush();
			}
		}
		}
		catch(Exception e)
		{
			// Any failure, including runtime exceptions, is reported as an IOException with the
			// original cause attached.
			IOException ex = new IOException("Unable to read index list from file "+this.file.getName());
			ex.initCause(e);
			throw ex;
		}
	}

	protected void cycleMemoryChunk() throws IOException {
		// A chunk is written only once it is full; partial chunks stay in memory until flush or
		// close.
		if (this.memoryChunk.isFull()) {
			this.writeMemoryChunk(true,false);
		}
	}

	/**
	 * Add a new event to the list at index last element+1
	 * @param timestamp
	 * @param event The byte array to store as the event
	 * @param length
	 */
	public void addEvent(final double timestamp,final byte[] event, final int length)
			throws IOException {
		synchronized(LIST_LOCK)
		{
	
			// Any add marks the list dirty, so the next write is not skipped.
			this.saveIsRequired = true;
			this.memoryChunk.addRecord(timestamp,event, length);
	
			this.cycleMemoryChunk();
		}
	}
	
	/**
	 * Add a new aggregate event to the list. This can be used to add aggregated
	 * values based on a time seres as a relationship between events rather than the
	 * event values themselves.
	 * @param timestamp
	 * @param value The value to add to the aggregates
	 */
	public void addAggregateEvent(final double timestamp,final Object value, double firstTime, Object first)
	{
		synchronized(LIST_LOCK)
		{	
			this.saveIsRequired = true;
			this.aggregateChunk.addValue(timestamp, value, firstTime, first);
		}
	}

	/*
	 * seek the stated position in the file
	 */
	private void seekFilePointer(long fp) throws IOException {
		this.seekFilePointer(fp,false);
	}
	private void seekFilePointer(final long fp,boolean isHeader) throws IOException {
		
		// The input stream buffers up to 500 bytes. The buffer must be dropped on every seek, or
		// the next read returns bytes from the old position.
		this.inStream.clearBuffer();
		if (PooledRAFile.getFilePointer(this.file) != fp)
			PooledRAFile.seek(this.file, fp);
	}

	private void seekTempFilePointer(final long fp) throws IOException {
		
		this.tempInStream.clearBuffer();
		if (PooledRAFile.getFilePointer(this.tempFile) != fp)
			PooledRAFile.seek(this.tempFile, fp);
	}

	private long getFilePointer() throws IOException {
		return PooledRAFile.getFilePointer(this.file);
	}
	
	private void writeMemoryChunk(final boolean writeAggregate,boolean flush)
			throws IOException {
		boolean saveMemoryChunk = true;
		// When nothing was added since the last write, the memory chunk is not rewritten. Only its
		// chunk index advances.
		if(ChunkList.DO_NOT_SAVE_IF_NO_DATA_ADDED && !this.saveIsRequired)
			saveMemoryChunk = false;
		
		if(saveMemoryChunk && !this.memoryChunk.isEmpty())
		{
		if (this.chunkFilePointer == -1) {
			// The first index block sits at startOffset, and the first chunk follows it. For
			// example, a 16-byte header and an index block size of N put the first chunk at N +
			// 16.
			this.chunkFilePointer = IndexList.getIndexListChunkSize()+this.startOffset;
			this.index.setNextPointer(startOffset);
		}
			
		this.seekFilePointer(this.chunkFilePointer);

		// If the index list is full, its next block is placed at this position and the chunk moves
		// past it.
		this.chunkFilePointer = this.checkIndexFull(this.chunkFilePointer);

		/*
		 * write it to the temporary chunk file first so that it can be recovered
		 * in the event of a catastrophic failure
		 */
		this.seekTempFilePointer(0);
		this.memoryChunk.toStream(this.tempOutStream);
		this.tempOutStream.flush();

		// write a temporary index element
		final IndexElement memoryElement = new IndexElement(true,chunkFilePointer,this.index.getChunkCount(),this.memoryChunk.getStartTime(),this.memoryChunk.getEndTime());
		this.index.writeNextElement(memoryElement,true);

		// Write the same memory chunk to the main file
		this.seekFilePointer(this.chunkFilePointer);
		
		this.memoryChunk.toStream(this.outStream);
		this.outStream.flush();
		
		final long tempFilePointer = this.getFilePointer();
		memoryElement.setIsTemporary(false);
		this.index.writeNextElement(memoryElement,flush);
		
		// On a flush the pointer is not advanced and the memory chunk is not reset. The next write
		// then rewrites the same partial chunk, grown, at the same position.
		if(!flush)
		{
			this.chunkFilePointer = tempFilePointer;
		}
		}
		else
		{
			this.memoryChunk.setChunkIndex(this.memoryChunk.chunkIndex +1);	
		}
		
		if (!flush && writeAggregate) {
			
			// The aggregate is written only when the next chunk index is an aggregate index. It
			// then takes that index slot, so the next memory chunk index skips past it.
			if (IndexHelper.isAggregateChunk(this.index.getChunkCount())) 
			{
				this.seekFilePointer(this.chunkFilePointer);
				this.aggregateChunk.toStream(this.outStream, this.index.getChunkCount());
				this.outStream.flush();
				final IndexElement aggregateElement = new IndexElement(false,this.chunkFilePointer,this.index.getChunkCount(),this.aggregateChunk.getStartTime(),this.aggregateChunk.getEndTime());
				this.chunkFilePointer = this.getFilePointer();
				// The index block is reserved again after the aggregate, because writing the
				// aggregate element may fill the index.
				this.chunkFilePointer = this.checkIndexFull(this.chunkFilePointer);
				
				this.index.writeNextElement(aggregateElement,flush);
			}
		}
		
		if(!flush)
		{
			// Uses the chunk count after any aggregate element, so memory chunk and index stay
			// aligned.
			this.memoryChunk.setChunkIndex(this.index.getChunkCount());
			this.memoryChunk.resetMemoryChunk();
		}
		
		this.saveIsRequired = false;
	}

	private long checkIndexFull(long fp) throws IOException
	{
		synchronized(this.LIST_LOCK)
		{
			if (this.index.isFull()) 
			{
				this.index.setNextPointer( fp);
				fp += IndexList.getIndexListChunkSize();
			}
		
			return fp;
		}
	}
	
	/**
	 * Read an event from the list as a byte[] of raw bytes
	 * If a memory chunk, read from that, otherwise decompress the
	 * specified DiskChunk and return the byte[] of raw bytes from the event
	 * @param eventIndex
	 * @return the raw bytes of the event, or null if the index is out of range
	 * @throws IOException
	 */
	public byte[] getEvent(final long eventIndex) throws IOException 
	{
		synchronized(LIST_LOCK)
		{
			// Out-of-range indexes, including negative ones, return null rather than throwing.
			if ((eventIndex >= this.getSize()) || (eventIndex < 0))
				return null;
	
			if (this.memoryChunk.containsEvent(eventIndex))
				return this.memoryChunk.getRecord(eventIndex);
			
			final long elementIndex = this.index.lookUpIndex(eventIndex);
			final IndexElement indexElement = this.index.fetchIndexElement(elementIndex);
			
			DiskChunk chunk = (DiskChunk)this.readChunkCache.getFromCache(indexElement);
			if(chunk == null)
			{
				this.seekFilePointer(indexElement.getFilePointerPosition());
				chunk = DiskChunk.fromStream(this.inStream, elementIndex);
				
				this.readChunkCache.addToCache(indexElement, chunk);
				
				this.readChunkCacheSizeBytes +=chunk.getSize();
					
				// A negative maximum means the cache is unbounded. Eviction removes the oldest
				// entries and may remove the chunk just added if it alone exceeds the limit. The
				// local reference is still returned.
				if(this.readChunkCacheMaximumByteSize >=0)
				{
					while(this.readChunkCacheSizeBytes > this.readChunkCacheMaximumByteSize && this.readChunkCache.size() > 0)
					{
						DiskChunk tmp = (DiskChunk)this.readChunkCache.removeFirstFromCache();
						if(tmp !=null)
							this.readChunkCacheSizeBytes-=tmp.getSize();
					}
				}
			}
			return chunk.getEvent(eventIndex);
		}
	}

	/**
	 * Get the number of events in the list
	 */
	public long getSize() {
		synchronized(this.LIST_LOCK)
		{
			if(this.memoryChunk == null)
				return 0;
			// Total size is the unpersisted records plus every event recorded in the index.
			return this.memoryChunk.getRecordCount()
					+ this.index.getTotalPersistedEventCount();
		}
	}

	/**
	 * Close the file
	 */
	public void close() throws IOException {
		synchronized(this.LIST_LOCK)
		{
			// The pending partial chunk is written without an aggregate before the files close.
			IOException writeError = null;
			if(this.memoryChunk.getRecordCount() > 0)
			{
				try{this.writeMemoryChunk(false,false);}catch(IOException e){writeError = e;}
			}
	
			// Each resource is closed in its own try, so one failure does not leave the rest open.
			try{this.index.close();}catch(Throwable t){t.printStackTrace();}
			try{PooledRAFile.close(this.file);}catch(Throwable t){t.printStackTrace();}
			try{PooledRAFile.close(this.tempFile);}catch(Throwable t){t.printStackTrace();}
			try{this.tempOutStream.close();}catch(Throwable t){t.printStackTrace();}
			try{this.tempInStream.close();}catch(Throwable t){t.printStackTrace();}
			try{this.outStream.close();}catch(Throwable t){t.printStackTrace();}
			try{this.inStream.close();}catch(Throwable t){t.printStackTrace();}
			
			if(writeError == null)
				tempFile.delete();
			this.index = null ;
			this.file  = null;
			this.tempFile = null;
			this.tempOutStream = null;
			this.tempInStream = null;
			this.outStream = null;
			this.inStream = null;
			this.chunkFilePointer = -1;
			if(writeError != null)
				throw writeError;
		}
	}

	/**
	 * write out any contents of the memory chunk to file
	 */
	public void flush() throws IOException {
		synchronized(this.LIST_LOCK)
		{
			if(this.memoryChunk.getRecordCount() > 0)
			{
				// The flush flag keeps the memory chunk and its file position, so later adds are
				// still appended to it.
				this.writeMemoryChunk(false,true);
			}
		}
	}


	
	public Object[] getAggregateValue(DataList list,long startEvent,long endEvent, byte[] aggTypes,AggregateQueryMetadata metadata) throws IOException
	{
		Object previousEvent = null;
		// The event just before the range seeds each aggregator. It is read before the lock is
		// taken.
		if(startEvent > 0)
		{
			previousEvent = list.getValue(startEvent -1);
		}
		
		synchronized(this.LIST_LOCK)
		{
			Aggregator[] aggregators = new Aggregator[aggTypes.length];
			for(int i=0;i<aggTypes.length;i++)
			{
				aggregators[i] = Aggregator.getAggregator(aggTypes[i], 0,previousEvent);
			}
			// An empty range leaves the aggregators in their initial state before finished() is
			// called.
			if(startEvent <= endEvent)
				updateAggregators(list, aggregators, startEvent, endEvent);
			
			for(int i=0;i<aggTypes.length;i++)
			{
				aggregators[i].finished(metadata);
			}
			/*
			 * Set the result the value of the Aggregators
			 */		
			Object[] results=  new Object[aggregators.length];
			for(int j=0;j< aggregators.length;j++)
			{
				results[j] = aggregators[j].getValue();
			}
			
			return results;
		}
	}
	
	
	protected void updateAggregators(DataList list, Aggregator[] aggregators, long startEvent,
			long endEvent) throws IOException 
	{
	
		boolean found ;
		int levels;
		long nextAggregateChunk, startAggEvent,endAggEvent,
				eventSpan,aggSpan;
		Object previousObject = null;
		double timeVal,previousTime = Double.NaN;
		IndexElement aggregateElement;
		Object o;
		int i, j;
		while (startEvent <= endEvent) {
			/*
			 * Use an Aggregate Chunk where this is possible
			 */
			long startChunk = this.index.lookUpIndex(startEvent);
			aggregateElement = null;
			aggSpan = 0;
			nextAggregateChunk = 0;
			eventSpan = 0;
			found = false;
			endAggEvent = 0;
			if (ChunkList.this.USE_AGGREGATE_DATA) {
				i = AggregateChunk.AGGREGATE_CHUNK_SPANS.length - 1;
				// Levels are tried from the largest span down. An aggregate is used only if it
				// starts exactly at startEvent and ends before endEvent.
				while (i >= 0 && !found) {

					/*
					 * The next aggregate chunk that contains the start event
					 * startEvent; Find the most appropriate aggregate chunk with
					 * the largest span. If there are none of this level, use the
					 * next level down, recursively until one is found or there
					 * are no more levels. If there are no appropriate aggregate
					 * chunks, use the data points instead
					 */
					aggSpan = AggregateChunk.AGGREGATE_CHUNK_SPANS[i];
					eventSpan = AggregateChunk.AGGREGATE_EVENT_SPANS[i];
					/*
					 * The next aggregate chunk the start event startEvent
					 * occurs in.
					 */
					nextAggregateChunk = IndexHelper.getNextAggregateChunk(startChunk, aggSpan);
					aggregateElement = this.index.fetchIndexElement(nextAggregateChunk);
					if (aggregateElement != null) {

						/*
						 * There exists an aggregate chunk at this level but if
						 * the startAggEvent > startEvent or the endAggEvent >
						 * endEvent then the aggregate cannot be used
						 */
						startAggEvent = IndexHelper.getAggregateStartIndex(nextAggregateChunk, eventSpan);
						endAggEvent = IndexHelper.getAggregateEndIndex(nextAggregateChunk);
						if ((startEvent == startAggEvent) && (endAggEvent < endEvent)) {
							found = true;

						} else if (!found && i == 0) {
							/*
							 * Descend the levels looking for an appropriate
							 * aggregate
							 */
							levels = AggregateChunk.SUB_EVENT_SPAN.length;
							j = levels - 1;
							while ((j >= 0) && !found) {
								eventSpan = AggregateChunk.SUB_EVENT_SPAN[j];
								// Below the smallest level, a sub-span aggregate is used when
								// startEvent is a multiple of its span. For example, with span 100
								// and startEvent 300, events up to 400 are covered when endEvent >
								// 400.
								if (startEvent % eventSpan == 0) {
									/*
									 * this startEvent is the startEvent of an
									 * aggregate of this span
									 */
									endAggEvent = startEvent + eventSpan;
									if (endAggEvent < endEvent)
										found = true;
								}
								j--;
							}
						}
					}
					i--;
				}
			}

			if (found) {
				/*
				 * if aggChunk with span required then ask it for the end value
				 * of all its aggregators, otherwise use the value of each data
				 * point for each Aggregator
				 */
				long seekFP = aggregateElement.getFilePointerPosition();
				// The last aggregate chunk read is reused when the same file position is needed
				// again.
				if (this.previousChunk == null || seekFP != this.previousChunkFP) {
					this.seekFilePointer(seekFP);
					this.previousChunkFP = seekFP;
					synchronized(LIST_LOCK)
					{
						this.previousChunk = AggregateChunk.fromStream(this.inStream);
					}
						
				}
				Aggregator agg, chunkAggregator;
				byte type;
				for (j = 0; j < aggregators.length; j++) {
					agg = aggregators[j];
					type = agg.getAggregatorType();
					chunkAggregator = previousChunk.getAggregator(type, (int) aggSpan);
					aggregators[j].addAggregateValue(chunkAggregator, startEvent, eventSpan);
				}
				// Jumps past the events already covered by the aggregate.
				startEvent = endAggEvent;
			}

			if (!found) {
				/*
				 * There is no appropriate aggregate chunk, use the next event
				 */
				timeVal= list.getTime(startEvent);
				o = list.getValue(startEvent);
				// The first raw event needs the event before it as its predecessor, unless it is
				// event 0.
				if (previousObject == null && startEvent > 0) {
					previousTime = list.getTime(startEvent - 1);
					previousObject = list.getValue(startEvent - 1);
				}
				for (j = 0; j < aggregators.length; j++) {
					aggregators[j].addValue(timeVal, o,previousTime,previousObject);
				}
				previousTime = timeVal;
				previousObject = o;
				startEvent++;
			}
		}
	}

	/**
	 * This gets called when reading a Stream, it checks to see if there is any
	 * data in the file that doesn't form part of a complete aggregate chunk If
	 * so, it reads in all the data and creates the relevant aggregate chunk.
	 * 
	 * @param list
	 *            the data list to read the events from
	 * @throws IOException
	 */
	public void readLastAggregate(DataList list) throws IOException {
		if (!this.useAggregates)
			return;
synchronized(this.LIST_LOCK)
{		

	System.out.println("Reading aggregates from list (list size = "+this.getSize()+")");
		/*
		 * Start with the largest span as this contains the earliest events and
		 * therefore has the largest set of events to read. Then descend the
		 * spans reading the truncated span from the next event up until the one
		 * after the end of the previous aggregate chunk, or the first event in
		 * the case of the lowest level daily span
		 */
		int[] spans = AggregateChunk.AGGREGATE_CHUNK_SPANS;
		for (int i = spans.length - 1; i >= 0; i--) {
			/*
			 * Get the previous aggregate chunk, remember the index is chunk
			 * index that starts at 0, we need the last chunk +1 if the
			 * previous aggregate chunk is too low
			 */
			long previousChunk = IndexHelper.getPreviousAggregateChunk(this.index.getChunkCount(), spans[i]);
			// Rebuilds each span's aggregators from the first event after its last complete
			// aggregate chunk up to the end of the list.
			long startIndex = IndexHelper.getChunkStartIndex(previousChunk + 1);
			long endIndex = list.size() - 1;
			// Nothing to rebuild when no events follow that aggregate chunk.
			if (startIndex <= endIndex) {
				ArrayList<Aggregator> listAggregators = this.aggregateChunk.getAggregators(spans[i]);
				if (listAggregators.size() > 0) {
					Aggregator[] aggs = new Aggregator[listAggregators.size()];
					listAggregators.toArray(aggs);
					this.updateAggregators(list, aggs, startIndex, endIndex);
				}
			}
		}

		// Forces the aggregate to be written when the chunk count sits on an aggregate index, even
		// though the memory chunk is not full.
		if (IndexHelper.isAggregateChunk(this.index.getChunkCount())) 
		{
		
			// there is data in a memory chunk so force a write
			// this includes the creation of the aggregate even though
			// this is not a complete chunk
			this.writeMemoryChunk(true,false);
		}
}
	}

	public long getChunkForTimestamp(double timestamp) {
		synchronized(LIST_LOCK)
		{
			// -1 means the timestamp falls within the non-empty memory chunk.
			if((this.memoryChunk.getRecordCount() ==0) || (timestamp < this.memoryChunk.getStartTime()))
			{
				return this.index.getChunkForTimestamp(timestamp);
			}
			else
				return -1;
							
		}
	}

	public long getMemoryChunkStart() 
	{
		synchronized(LIST_LOCK)
		{
			return this.memoryChunk.getStartIndex();
		}
	}
	
	public boolean containsTimestamp(double timestamp)
	{
		synchronized(this.LIST_LOCK)
		{
			double start = this.index.getStartTime();
			double end = this.memoryChunk.getEndTime();
			// A memory end time of -1 is treated as an empty memory chunk, so the last persisted
			// element's end time is used.
			if(end == -1)
			{
				end = this.index.getLastElementEndTime();
			}
		 System.out.println("start="+start);
		System.out.println("end  ="+end);
		System.out.println("time ="+timestamp);
		System.out.println( "start <= timestamp = "+(start <=timestamp) +" && end >= timestamp = "+(end >= timestamp));
		return start <=timestamp && end >= timestamp;
		}
	}
}
