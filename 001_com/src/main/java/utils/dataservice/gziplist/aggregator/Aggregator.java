package utils.dataservice.gziplist.aggregator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.dataservice.gziplist.AggregateChunk;

/**
 * Folds a run of event values into one value. Aggregators of the first chunk span are
 * sub-aggregators: they also keep per-bucket values for the SUB_EVENT_SPAN slices.
 */
public abstract class Aggregator {

	public static final byte SUM = 0;
	public static final byte MIN = 1;
	public static final byte STANDARD_DEVIATION = 4;

	protected final byte aggregatorType;
	protected final int chunkSpan;
	protected final boolean subAggregator;

	protected Aggregator(byte aggregatorType, int chunkSpan, boolean subAggregator) {
		this.aggregatorType = aggregatorType;
		this.chunkSpan = chunkSpan;
		this.subAggregator = subAggregator;
	}

	/**
	 * A new aggregator of the given type for the given chunk span (0 for a query), or null for a
	 * type with no aggregator. The previous event is the value before the first one added.
	 */
	public static Aggregator getAggregator(byte type, int chunkSpan, Object previousEvent) {
		boolean sub = chunkSpan == AggregateChunk.AGGREGATE_CHUNK_SPANS[0];
		switch (type) {
		case SUM:
			return new SumAggregator(chunkSpan, sub);
		case MIN:
			return new MinAggregator(chunkSpan, sub);
		case STANDARD_DEVIATION:
			return new StandardDeviationAggregator(chunkSpan, sub);
		default:
			return null;
		}
	}

	public byte getAggregatorType() {
		return this.aggregatorType;
	}

	/** Called once a query has added all its values. */
	public void finished(AggregateQueryMetadata metadata) {
	}

	public abstract Object getValue();

	public abstract void writeToStream(OutputStream outStream) throws IOException;

	public abstract void readFromStream(InputStream inStream) throws IOException;

	public abstract void reset();

	public abstract void addValue(double timestamp, Object object, double previousTimestamp, Object previousObject);

	/** Merges the stored aggregator agg, which covers eventSpan events from startIndex. */
	public abstract void addAggregateValue(Aggregator agg, long startIndex, long eventSpan);
}
