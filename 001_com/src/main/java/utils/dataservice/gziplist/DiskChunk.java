/*
 * Rebuilds one chunk from a stream. The stream holds a header (record count, maximum record length
 * and a fixed-size flag) followed by a GZIP-compressed payload. The payload is inflated into a
 * flat array of recordCount slots, each maxRecordLength bytes long. Events are then served by
 * their offset from the chunk's start index.
 */
package utils.dataservice.gziplist;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import utils.stream.StreamUtils;

/**
 * Represents a compressed list of events in the event list
 *
 */
public class DiskChunk extends Chunk {

	/*
	 * The raw uncompressed payload
	 */
	private byte[] payload;
	private boolean fixedSize = false;
	
	protected int recordCount = 0;

	/* Construct an diskchunk from a stream */
	public static DiskChunk fromStream(final InputStream inStream,long chunkIndex)
			throws IOException {
		DiskChunk chunk = new DiskChunk();
		chunk.recordCount = StreamUtils.readInt(inStream);
		chunk.maxRecordLength = StreamUtils.readInt(inStream);
		chunk.fixedSize = StreamUtils.readBoolean(inStream);
		// The payload is sized from the header, so 100 records of 16 bytes gives a 1600-byte
		// array.
		chunk.payload = new byte[chunk.recordCount * chunk.maxRecordLength];
		chunk.setChunkIndex(chunkIndex);
		
		final GZIPInputStream gZin = new GZIPInputStream(inStream);
		int bytesDone =0,lastBytesRead =0;
		
		// GZIP reads can return fewer bytes than requested, so reading repeats until the array is
		// full or the stream ends.
		while(bytesDone < chunk.payload.length && lastBytesRead != -1)
		{
			lastBytesRead = gZin.read(chunk.payload,bytesDone,chunk.payload.length-bytesDone);
			bytesDone+=lastBytesRead;
		}
		return chunk;
	}

	@Override
	public int getRecordCount() {
		return this.recordCount;
	}

	public byte[] getEvent(long eventIndex) {
		/*
		 * Just access the underlying byte[] array
		 */
		int eventStartPosition = (int) ((eventIndex - this.getStartIndex()) * this.maxRecordLength);

		if (!this.fixedSize) 
		{
			try 
			{
				// The view is capped at one slot, so reading cannot run into the next record; any
				// exception yields null.
				ByteArrayInputStream inStream = new ByteArrayInputStream(this.payload, eventStartPosition,this.maxRecordLength);
				byte[] source = StreamUtils.readNBytes(inStream,this.maxRecordLength *2);
				inStream.close();
				return source;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		byte[] result = new byte[this.maxRecordLength];
		System.arraycopy(this.payload, eventStartPosition, result, 0,this.maxRecordLength);
		return result;
	}

	/*
	 * The size of the uncompressed payload in bytes
	 */
	public long getSize() {
		return this.payload.length;
	}
}
