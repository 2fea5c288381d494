/*
 * Keeps the index of a chunked data file in memory and persists it to its own file as a chain of
 * fixed-size blocks. Each block starts with a 16-byte header, an entry count and the offset of the
 * next block, followed by serialized IndexElement records. readIndex walks that chain to load the
 * entries; writeNextElement then appends to the current block until isFull, after which the caller
 * passes a new block offset to setNextPointer. Position 0 of the in-memory list is a null
 * placeholder, so positions equal chunk numbers from 1 upward.
 */
package utils.dataservice.gziplist.index;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import utils.dataservice.gziplist.AggregateChunk;
import utils.dataservice.gziplist.Chunk;
import utils.dataservice.gziplist.IndexHelper;
import utils.dataservice.gziplist.PooledRAFile;
import utils.dataservice.gziplist.stream.RandomAccessInputStream;
import utils.dataservice.gziplist.stream.RandomAccessOutputStream;
import utils.stream.StreamUtils;

public class IndexList {
	private static final int INDEX_CHUNK_SIZE = 1024;
	protected ArrayList<IndexElement> indexElements = new ArrayList<IndexElement>();
	/**
	 * Sum of Chunk.EVENT_COUNT over held non-aggregate entries; aggregate entries add nothing.
	 */
	protected long totalPersistedEventcount = 0;
	/**
	 * File offset where the next record of the current block goes; -1 until a block is read or
	 * created, which tells setNextPointer there is no block to link from.
	 */
	protected long nextElementPointer = -1;
	/**
	 * File offset of the current block's header: the entry count, then at +8 the next-block
	 * pointer.
	 */
	protected long chunkCountPointer = -1;
	protected long chunkEventCount = 0;
	protected long maxEventCount = 0;
	protected File raFile;
	protected RandomAccessInputStream inStream;
	protected RandomAccessOutputStream outStream;
	protected boolean isFull = false;

	private Object LOCK = null;

	public static int getIndexListChunkSize() {
		return INDEX_CHUNK_SIZE;
	}

	public boolean isFull() {
		return isFull;
	}

	public IndexList(File file, Object LOCK) throws IOException {
		this.LOCK = LOCK;
		initIndexList(file);
	}

	public void initIndexList(File file) {
		raFile = file;
		inStream = new RandomAccessInputStream(raFile);
		outStream = new RandomAccessOutputStream(raFile);
		// Null placeholder so that the first real entry, chunk number 1, sits at list position 1.
		indexElements.add(null);
	}

	public void close() throws IOException {
		inStream.close();
		outStream.close();
		PooledRAFile.close(raFile);
	}

	public void readIndex(long startOffset) throws IOException {

		seekFilePointer(startOffset);
		long readNextChunkPointer = startOffset;
		long readChunkEventCount = -1;
		// Chunk numbers are assigned in read order starting from 1, matching the placeholder at
		// position 0.
		long totalChunkCount = 1;
		boolean chunkHeaderSuccess = false;
		do {
			long tempChunkCounterPointer = startOffset;
			try {
				readChunkEventCount = StreamUtils.readLong(inStream);
				tempChunkCounterPointer = readNextChunkPointer;
				readNextChunkPointer = StreamUtils.readLong(inStream);
				chunkHeaderSuccess = true;
			} catch (IOException ex) {
				chunkHeaderSuccess = false;
				System.err.println(
						"Error while reading index header - skipping index block.");
				ex.printStackTrace();
			}

			if (chunkHeaderSuccess) {
				chunkCountPointer = tempChunkCounterPointer;
				for (int i = 0; i < readChunkEventCount; i++) {
					IndexElement element = IndexElement.fromStream(inStream,totalChunkCount++);
					addToMemory(element);

				}
				// After the last record of a block the stream sits exactly where the next append
				// to that block must go.
				nextElementPointer = PooledRAFile.getFilePointer(raFile);
				chunkEventCount = readChunkEventCount;
				if (readNextChunkPointer >= 0) {
					seekFilePointer(readNextChunkPointer);
				}
			}
		} while (readNextChunkPointer > 0 && chunkHeaderSuccess);
		calculateMaxEventCount();
		checkIsFull();
	}

	private void calculateMaxEventCount() {

		// Records that fit after the 16-byte header: (1024 - 16) / 25 = 40 with integer division.
		maxEventCount = (IndexList.getIndexListChunkSize() - 16) / IndexElement.getIndexElementSize();
	}
	public long getTotalPersistedEventCount(){
		synchronized (LOCK) {
			return totalPersistedEventcount;
		}
	}
	private void addToMemory(IndexElement element) throws IOException {
		synchronized (LOCK) {

			indexElements.add(element);
			if(!IndexHelper.isAggregateChunk(element.chunkIndex))totalPersistedEventcount += Chunk.EVENT_COUNT;
		}
	}
	public IndexElement removeLastElement() throws IOException {
		synchronized (LOCK) {
			IndexElement element = indexElements.remove(indexElements.size() - 1);
			if(!IndexHelper.isAggregateChunk(element.chunkIndex))totalPersistedEventcount -= Chunk.EVENT_COUNT;
			// Only the in-memory pointer and count step back; the count stored in the block header
			// is rewritten by the next writeNextElement.
			nextElementPointer -= IndexElement.getIndexElementSize();
			chunkEventCount -= 1;
			return element;
		}
	}

	private void checkIsFull() {
		synchronized (LOCK) {
			if (chunkEventCount == maxEventCount) {
				isFull = true;
			}
		}
	}
	int count = 0;
	/**
	 * With flush false the element is kept in memory, written at nextElementPointer, and the
	 * pointer and stored count advance. With flush true the record is written at the same offset
	 * without advancing either, and the header gets count + 1, so the next call overwrites that
	 * record.
	 */
	public void writeNextElement(IndexElement element, boolean flush) throws IOException {
		synchronized (LOCK) {
			if (!flush) {

				addToMemory(element);
			}

			seekFilePointer(nextElementPointer);
			element.toStream(outStream);
			outStream.flush();
			if (!flush) {

				nextElementPointer = PooledRAFile.getFilePointer(raFile);
			}
			// update chunk counter
			seekFilePointer(chunkCountPointer);
			if (flush) {
				StreamUtils.writeLong(outStream, chunkEventCount + 1);
			} else {

				StreamUtils.writeLong(outStream, ++chunkEventCount);
			}
			outStream.flush();
			if (!flush) {
				checkIsFull();
			}
		}
	}

	public long lookUpIndex(long eventIndex) {
		if (indexElements == null)
			return -1;
		// Maps an event to its list position: its data chunk number, plus one aggregate entry per
		// AGGREGATE_CHUNK_SPANS[0] - 1 data chunks, plus one for the placeholder.
		long chunkIndex = eventIndex / Chunk.EVENT_COUNT;
		long numAggregates = chunkIndex / (AggregateChunk.AGGREGATE_CHUNK_SPANS[0] - 1);
		return chunkIndex + numAggregates + 1;
	}

	public IndexElement fetchIndexElement(long chunkIndex) {
		if (chunkIndex >= 0 && chunkIndex < indexElements.size())
			return indexElements.get((int) chunkIndex);
		return null;
	}

	public void setNextPointer(long newChunkFilePointer) throws IOException {

		synchronized (LOCK) {
			isFull = false;
			if (nextElementPointer != -1)// link the current block to the new one
			{
				// go to the next-block pointer of the current block
				seekFilePointer(chunkCountPointer + 8);

				StreamUtils.writeLong(outStream, newChunkFilePointer);
				outStream.flush();
			}

			// set values for new index block
			nextElementPointer = newChunkFilePointer + 16;
			chunkCountPointer = newChunkFilePointer;

			// go to filePointer of new block
			seekFilePointer(newChunkFilePointer);
			StreamUtils.writeLong(outStream, 0l); // event count
			StreamUtils.writeLong(outStream, 0l); // next block pointer
			outStream.flush();
			chunkEventCount = 0;
			calculateMaxEventCount();

		}
	}

	public long getEndIndexChunkPointer() {
		synchronized (LOCK) {
			return chunkCountPointer + INDEX_CHUNK_SIZE;
		}
	}

	private void seekFilePointer(long fp) throws IOException {
		seekFilePointer(fp, false);
	}

	private void seekFilePointer(long fp, boolean isHeader) throws IOException {

		synchronized (LOCK) {
			PooledRAFile.seek(raFile, fp);

		}
	}

	public long getChunkCount() {
		synchronized (LOCK) {
			return indexElements.size();
		}
	}

	public long getChunkForTimestamp(double timestamp) {
		return getChunkForTimestamp(timestamp, 1, getChunkCount() - 1);
	}

	/**
	 * Ranges of at most 21 positions are scanned for the first entry ending after the timestamp,
	 * falling back to the last position, or the one before it when that is an aggregate.
	 */
	private long getChunkForTimestamp(double timestamp, long startChunk,
			long endChunk) {
		if (startChunk <= endChunk) {
			if (startChunk == endChunk) {
				return startChunk;
			}
			if ((endChunk - startChunk) <= 20) {
				for (long i = startChunk; i <= endChunk; i++) {
					IndexElement midElement = indexElements.get((int) i);
					double end = midElement.endTime;
					if (end > timestamp) {
						return i;
					}
					if (i == endChunk) {
						if (IndexHelper.isAggregateChunk(endChunk)) {
							return endChunk - 1;
						} else {
							return endChunk;
						}
					}
				}
			}

			long midChunk = ((endChunk - startChunk) / 2) + startChunk;
			// The midpoint is moved off aggregate positions so that comparisons use a data entry's
			// time span.
			if (IndexHelper.isAggregateChunk(midChunk)) {
				if (midChunk == endChunk) {
					midChunk--;
				} else {
					midChunk++;
				}
			}
			IndexElement midElement = indexElements.get((int) midChunk);
			if (timestamp > midElement.endTime) {

				if (midChunk == startChunk) {
					return startChunk;
				}
				return getChunkForTimestamp(timestamp, midChunk, endChunk);

			} else if (timestamp < midElement.startTime) {
				if (midChunk == endChunk) {

					return endChunk;
				}
				return getChunkForTimestamp(timestamp, startChunk, midChunk);
			} else {
				return midChunk;
			}

		} else {
			return startChunk;
		}
	}
public double getStartTime(){
	synchronized (LOCK) {
		if(indexElements.size()==1) return Double.NaN;
		 return indexElements.get(1).getStartTime();
	}
}
	public double getLastElementEndTime() {
		if(indexElements.size()==1) return Double.NaN;
		return indexElements.get(indexElements.size()-1).getEndTime();
	}

}
