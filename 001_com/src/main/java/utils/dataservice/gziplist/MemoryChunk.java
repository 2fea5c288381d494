package utils.dataservice.gziplist;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import utils.stream.StreamUtils;

/**
 * The chunk still being filled, kept uncompressed in memory. It is written in the form
 * DiskChunk.fromStream reads: record count, slot length, fixed-size flag, then the gzipped slots.
 * Records of one length fill their slots exactly; otherwise each slot holds a length-prefixed
 * record (StreamUtils.writeBytes) padded to the longest.
 */
public class MemoryChunk extends Chunk {

	private final ArrayList<byte[]> records = new ArrayList<byte[]>();
	protected double startTime = -1;
	protected double endTime = -1;

	public void addRecord(double timestamp, byte[] record, int length) {
		byte[] copy = new byte[length];
		System.arraycopy(record, 0, copy, 0, length);
		if (this.records.isEmpty())
			this.startTime = timestamp;
		this.endTime = timestamp;
		this.records.add(copy);
	}

	@Override
	public int getRecordCount() {
		return this.records.size();
	}

	public boolean isEmpty() {
		return this.records.isEmpty();
	}

	public boolean isFull() {
		return this.records.size() >= EVENT_COUNT;
	}

	public boolean containsEvent(long eventIndex) {
		long start = getStartIndex();
		return eventIndex >= start && eventIndex < start + this.records.size();
	}

	public byte[] getRecord(long eventIndex) {
		return this.records.get((int) (eventIndex - getStartIndex())).clone();
	}

	public double getStartTime() {
		return this.startTime;
	}

	public double getEndTime() {
		return this.endTime;
	}

	public void resetMemoryChunk() {
		this.records.clear();
		this.startTime = -1;
		this.endTime = -1;
	}

	/** Takes over the records of a stored chunk; the caller sets the times. */
	public void loadFrom(DiskChunk chunk, long chunkIndex) {
		resetMemoryChunk();
		setChunkIndex(chunkIndex);
		long start = getStartIndex();
		for (int i = 0; i < chunk.getRecordCount(); i++)
			this.records.add(chunk.getEvent(start + i));
	}

	public void toStream(BufferedOutputStream out) throws IOException {
		boolean fixedSize = true;
		for (byte[] record : this.records) {
			if (record.length != this.records.get(0).length)
				fixedSize = false;
		}
		ByteArrayOutputStream[] slots = new ByteArrayOutputStream[this.records.size()];
		this.maxRecordLength = 0;
		for (int i = 0; i < slots.length; i++) {
			slots[i] = new ByteArrayOutputStream();
			if (fixedSize)
				slots[i].write(this.records.get(i));
			else
				StreamUtils.writeBytes(slots[i], this.records.get(i));
			this.maxRecordLength = Math.max(this.maxRecordLength, slots[i].size());
		}
		StreamUtils.writeInt(out, slots.length);
		StreamUtils.writeInt(out, this.maxRecordLength);
		StreamUtils.writeBoolean(out, fixedSize);
		GZIPOutputStream gzip = new GZIPOutputStream(out) {
			@Override
			public void finish() throws IOException {
				super.finish();
				def.end();
			}
		};
		for (ByteArrayOutputStream slot : slots) {
			slot.writeTo(gzip);
			gzip.write(new byte[this.maxRecordLength - slot.size()]);
		}
		gzip.finish();
		out.flush();
	}
}
