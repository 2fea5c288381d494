package utils.dataservice.gziplist.aggregator;

/**
 * The time range of an aggregate query, handed to each aggregator when the query finishes.
 */
public class AggregateQueryMetadata {
	public double startTime = Double.NaN;
	public double endTime = Double.NaN;
}
