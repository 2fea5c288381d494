package utils.dataservice.gziplist;

/**
 * A block of up to EVENT_COUNT consecutive events of a ChunkList. The chunk index is the chunk's
 * slot in the index list, which counts from 1 and also holds the aggregate chunks.
 */
public abstract class Chunk {

	public static final int EVENT_COUNT = 100;

	/** The size in bytes of one record slot in the chunk's payload. */
	protected int maxRecordLength = 0;

	protected long chunkIndex = 1;

	public void setChunkIndex(long chunkIndex) {
		this.chunkIndex = chunkIndex;
	}

	/** The list index of the chunk's first event. */
	public long getStartIndex() {
		return IndexHelper.getChunkStartIndex(this.chunkIndex);
	}

	public abstract int getRecordCount();
}
