package utils.dataservice.gziplist;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import utils.dataservice.gziplist.aggregator.Aggregator;
import utils.dataservice.gziplist.util.ClearableBufferedInputStream;
import utils.stream.StreamUtils;

/**
 * Running aggregates of a ChunkList, one set of aggregators per chunk span. The chunk written at
 * an aggregate index holds the aggregators of every span that index is a multiple of; those are
 * then reset, while the larger spans keep running.
 */
public class AggregateChunk {

	/** Spans in chunk indexes; each is a multiple of the first. */
	public static final int[] AGGREGATE_CHUNK_SPANS = { 11, 110, 1100 };

	/** Events covered by an aggregate chunk of each span: its data chunks times EVENT_COUNT. */
	public static final int[] AGGREGATE_EVENT_SPANS = new int[AGGREGATE_CHUNK_SPANS.length];

	/** Event spans below the first level, kept as buckets by the first level's aggregators. */
	public static final int[] SUB_EVENT_SPAN = { 10, 100 };

	static {
		for (int i = 0; i < AGGREGATE_CHUNK_SPANS.length; i++) {
			int span = AGGREGATE_CHUNK_SPANS[i];
			AGGREGATE_EVENT_SPANS[i] = (span - span / AGGREGATE_CHUNK_SPANS[0]) * Chunk.EVENT_COUNT;
		}
	}

	private final Map<Integer, ArrayList<Aggregator>> levels = new LinkedHashMap<Integer, ArrayList<Aggregator>>();
	private double startTime = Double.NaN;
	private double endTime = Double.NaN;

	/** Adds one aggregator of each type to every span; unknown types are skipped. */
	public void addAggregators(byte[] types) {
		for (int span : AGGREGATE_CHUNK_SPANS) {
			for (byte type : types) {
				Aggregator agg = Aggregator.getAggregator(type, span, null);
				if (agg != null)
					getAggregators(span).add(agg);
			}
		}
	}

	public ArrayList<Aggregator> getAggregators(int span) {
		ArrayList<Aggregator> list = this.levels.get(span);
		if (list == null) {
			list = new ArrayList<Aggregator>();
			this.levels.put(span, list);
		}
		return list;
	}

	public Aggregator getAggregator(byte type, int span) {
		for (Aggregator agg : getAggregators(span)) {
			if (agg.getAggregatorType() == type)
				return agg;
		}
		return null;
	}

	public void addValue(double timestamp, Object value, double previousTime, Object previous) {
		if (Double.isNaN(this.startTime))
			this.startTime = timestamp;
		this.endTime = timestamp;
		for (ArrayList<Aggregator> list : this.levels.values()) {
			for (Aggregator agg : list)
				agg.addValue(timestamp, value, previousTime, previous);
		}
	}

	public double getStartTime() {
		return this.startTime;
	}

	public double getEndTime() {
		return this.endTime;
	}

	/**
	 * Writes the times and the aggregators of each span that chunkIndex ends, then resets them.
	 */
	public void toStream(BufferedOutputStream out, long chunkIndex) throws IOException {
		StreamUtils.writeDouble(out, this.startTime);
		StreamUtils.writeDouble(out, this.endTime);
		ArrayList<Integer> spans = new ArrayList<Integer>();
		for (int span : AGGREGATE_CHUNK_SPANS) {
			if (chunkIndex % span == 0)
				spans.add(span);
		}
		StreamUtils.writeInt(out, spans.size());
		for (int span : spans) {
			ArrayList<Aggregator> list = getAggregators(span);
			StreamUtils.writeInt(out, span);
			StreamUtils.writeInt(out, list.size());
			for (Aggregator agg : list) {
				out.write(agg.getAggregatorType());
				agg.writeToStream(out);
				agg.reset();
			}
		}
		this.startTime = Double.NaN;
		this.endTime = Double.NaN;
	}

	public static AggregateChunk fromStream(ClearableBufferedInputStream in) throws IOException {
		AggregateChunk chunk = new AggregateChunk();
		chunk.startTime = StreamUtils.readDouble(in);
		chunk.endTime = StreamUtils.readDouble(in);
		int spanCount = StreamUtils.readInt(in);
		for (int i = 0; i < spanCount; i++) {
			int span = StreamUtils.readInt(in);
			int count = StreamUtils.readInt(in);
			ArrayList<Aggregator> list = chunk.getAggregators(span);
			for (int j = 0; j < count; j++) {
				int type = in.read();
				Aggregator agg = Aggregator.getAggregator((byte) type, span, null);
				if (agg == null)
					throw new IOException("Unknown aggregator type " + type);
				agg.readFromStream(in);
				list.add(agg);
			}
		}
		return chunk;
	}
}
