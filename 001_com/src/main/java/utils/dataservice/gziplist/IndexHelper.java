package utils.dataservice.gziplist;

/**
 * Arithmetic between chunk indexes and event indexes. Chunk index 0 is unused; every
 * AGGREGATE_CHUNK_SPANS[0]-th chunk index holds an aggregate chunk, and an aggregate chunk at a
 * multiple of a larger span also holds that span's aggregators. The other indexes hold data
 * chunks of Chunk.EVENT_COUNT events each.
 */
public class IndexHelper {

	private static final int SPAN = AggregateChunk.AGGREGATE_CHUNK_SPANS[0];

	public static boolean isAggregateChunk(long chunkIndex) {
		return chunkIndex > 0 && chunkIndex % SPAN == 0;
	}

	/**
	 * The first event of the data chunk at chunkIndex. For an aggregate chunk it is the first
	 * event after the chunks it covers.
	 */
	public static long getChunkStartIndex(long chunkIndex) {
		if (chunkIndex < 1)
			return 0;
		long dataChunks = (chunkIndex - 1) - (chunkIndex - 1) / SPAN;
		return dataChunks * Chunk.EVENT_COUNT;
	}

	/** The event after the last one of the data chunk at chunkIndex. */
	public static long getChunkEndIndex(long chunkIndex) {
		return getChunkStartIndex(chunkIndex) + Chunk.EVENT_COUNT;
	}

	/** The first aggregate chunk of the given span at or after chunkIndex. */
	public static long getNextAggregateChunk(long chunkIndex, long aggregateSpan) {
		return ((chunkIndex + aggregateSpan - 1) / aggregateSpan) * aggregateSpan;
	}

	/** The last aggregate chunk of the given span before chunkIndex, 0 if there is none. */
	public static long getPreviousAggregateChunk(long chunkIndex, int aggregateSpan) {
		if (chunkIndex < 1)
			return 0;
		return ((chunkIndex - 1) / aggregateSpan) * aggregateSpan;
	}

	/** The event after the last one an aggregate chunk covers. */
	public static long getAggregateEndIndex(long aggregateChunkIndex) {
		return getChunkStartIndex(aggregateChunkIndex);
	}

	/** The first event an aggregate chunk covers at the given event span. */
	public static long getAggregateStartIndex(long aggregateChunkIndex, long eventSpan) {
		return getAggregateEndIndex(aggregateChunkIndex) - eventSpan;
	}
}
