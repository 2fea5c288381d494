/*
 * Declares the operations of an append-only event list: appending raw events and aggregate values,
 * reading events back by index, flushing and closing, answering aggregate queries over an event
 * range, and mapping timestamps to chunks.
 */
package utils.dataservice.gziplist;

import java.io.IOException;

import utils.dataservice.DataList;
import utils.dataservice.gziplist.aggregator.AggregateQueryMetadata;

public interface ChunkListAPI 
{
	void writeHeader() throws IOException;
	void addEvent(final double timestamp,final byte[] event, final int length) throws IOException ;
	void addAggregateEvent(final double timestamp,final Object value, double firstTime, Object first);
	byte[] getEvent(final long eventIndex) throws IOException ;
	void close() throws IOException ;
	long getSize();
	void flush() throws IOException ;
	Object[] getAggregateValue(DataList list,long startEvent,long endEvent, byte[] aggTypes, AggregateQueryMetadata metadata) throws IOException;
	void readLastAggregate(DataList list) throws IOException;
	long getChunkForTimestamp(double timestamp) ;
	long getMemoryChunkStart();
	/**
	 * In ChunkList, a negative size leaves the read-chunk cache unbounded.
	 */
	void setReadCacheMaximumSizeBytes(long sizeBytes);
}
