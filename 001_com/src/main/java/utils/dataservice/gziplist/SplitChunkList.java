package utils.dataservice.gziplist;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.dataservice.DataList;
import utils.dataservice.gziplist.aggregator.AggregateQueryMetadata;
import utils.dataservice.gziplist.aggregator.Aggregator;

/**
 * A ChunkList spread over several files of about nativeBlockSize bytes each: the first file,
 * which holds the header, then the files that iterate() names in turn. A new file is started
 * only after a whole chunk has been written, so each file starts at a multiple of
 * Chunk.EVENT_COUNT events and event and chunk indexes run on across the files.
 */
public class SplitChunkList implements ChunkListAPI {

	private static final Pattern PART = Pattern.compile("(.*)\\.part(\\d+)");

	private final ArrayList<ChunkList> lists = new ArrayList<ChunkList>();
	private final ArrayList<Long> offsets = new ArrayList<Long>();
	private final long nativeBlockSize;
	private long readCacheMaximumSizeBytes = -1;

	public SplitChunkList(ChunkList first, long nativeBlockSize) throws IOException {
		this.nativeBlockSize = nativeBlockSize;
		this.lists.add(first);
		this.offsets.add(0L);
		for (File f = iterate(first.file); f.exists(); f = iterate(f))
			addList(f);
	}

	/** The file after f: x gives x.part2, x.part2 gives x.part3. */
	public static File iterate(File f) {
		Matcher m = PART.matcher(f.getName());
		String name = m.matches() ? m.group(1) + ".part" + (Integer.parseInt(m.group(2)) + 1) : f.getName() + ".part2";
		return new File(f.getParentFile(), name);
	}

	private void addList(File f) throws IOException {
		ChunkList last = last();
		this.offsets.add(this.offsets.get(this.offsets.size() - 1) + last.getSize());
		ChunkList list = new ChunkList(f, this.lists.get(0).aggregatorTypes);
		list.setReadCacheMaximumSizeBytes(this.readCacheMaximumSizeBytes);
		this.lists.add(list);
	}

	private ChunkList last() {
		return this.lists.get(this.lists.size() - 1);
	}

	/** The position in lists of the file that holds eventIndex. */
	private int listFor(long eventIndex) {
		int i = this.offsets.size() - 1;
		while (i > 0 && eventIndex < this.offsets.get(i))
			i--;
		return i;
	}

	/** The events of list i, addressed from its own 0 but read from the whole list. */
	private DataList partOf(final DataList whole, final int i) {
		final long offset = this.offsets.get(i);
		return new DataList() {
			public long size() {
				return whole.size() - offset;
			}

			public double getTime(long index) {
				return whole.getTime(index + offset);
			}

			public Object getValue(long index) {
				return whole.getValue(index + offset);
			}
		};
	}

	public void writeHeader() throws IOException {
		this.lists.get(0).writeHeader();
	}

	public void addEvent(double timestamp, byte[] event, int length) throws IOException {
		ChunkList list = last();
		list.addEvent(timestamp, event, length);
		if (list.getSize() % Chunk.EVENT_COUNT == 0 && list.getSizeOnDisk() >= this.nativeBlockSize)
			addList(iterate(list.file));
	}

	public void addAggregateEvent(double timestamp, Object value, double firstTime, Object first) {
		last().addAggregateEvent(timestamp, value, firstTime, first);
	}

	public byte[] getEvent(long eventIndex) throws IOException {
		if (eventIndex < 0)
			return null;
		int i = listFor(eventIndex);
		return this.lists.get(i).getEvent(eventIndex - this.offsets.get(i));
	}

	public long getSize() {
		return this.offsets.get(this.offsets.size() - 1) + last().getSize();
	}

	public void close() throws IOException {
		for (ChunkList list : this.lists)
			list.close();
	}

	public void flush() throws IOException {
		last().flush();
	}

	public Object[] getAggregateValue(DataList list, long startEvent, long endEvent, byte[] aggTypes, AggregateQueryMetadata metadata) throws IOException {
		Object previousEvent = startEvent > 0 ? list.getValue(startEvent - 1) : null;
		Aggregator[] aggregators = new Aggregator[aggTypes.length];
		for (int i = 0; i < aggTypes.length; i++)
			aggregators[i] = Aggregator.getAggregator(aggTypes[i], 0, previousEvent);
		long start = startEvent;
		while (start <= endEvent) {
			int i = listFor(start);
			long offset = this.offsets.get(i);
			long end = i + 1 < this.offsets.size() ? Math.min(endEvent, this.offsets.get(i + 1) - 1) : endEvent;
			this.lists.get(i).updateAggregators(partOf(list, i), aggregators, start - offset, end - offset);
			start = end + 1;
		}
		Object[] results = new Object[aggregators.length];
		for (int i = 0; i < aggregators.length; i++) {
			aggregators[i].finished(metadata);
			results[i] = aggregators[i].getValue();
		}
		return results;
	}

	public void readLastAggregate(DataList list) throws IOException {
		last().readLastAggregate(partOf(list, this.lists.size() - 1));
	}

	public long getChunkForTimestamp(double timestamp) {
		int i = this.lists.size() - 1;
		while (i > 0 && (this.lists.get(i).getSize() == 0 || timestamp < startTimeOf(this.lists.get(i))))
			i--;
		long chunk = this.lists.get(i).getChunkForTimestamp(timestamp);
		if (chunk == -1)
			return -1;
		long dataChunk = (this.offsets.get(i) + IndexHelper.getChunkStartIndex(chunk)) / Chunk.EVENT_COUNT;
		return dataChunk + dataChunk / (AggregateChunk.AGGREGATE_CHUNK_SPANS[0] - 1) + 1;
	}

	private static double startTimeOf(ChunkList list) {
		double start = list.index.getStartTime();
		return Double.isNaN(start) ? list.memoryChunk.getStartTime() : start;
	}

	public long getMemoryChunkStart() {
		return this.offsets.get(this.offsets.size() - 1) + last().getMemoryChunkStart();
	}

	public void setReadCacheMaximumSizeBytes(long sizeBytes) {
		this.readCacheMaximumSizeBytes = sizeBytes;
		for (ChunkList list : this.lists)
			list.setReadCacheMaximumSizeBytes(sizeBytes);
	}
}
