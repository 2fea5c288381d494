/*
 * Computes the minimum of the numeric values fed into one chunk, with NaN and non-numeric values
 * left out. With subAggregator set, it also keeps per-bucket minima at each level of
 * AggregateChunk.SUB_EVENT_SPAN. Positions come from count, which addValue advances for every
 * event. addAggregateValue merges another MinAggregator in one of two ways: a whole-chunk merge
 * uses its overall min, and a smaller eventSpan takes a single bucket from its sub arrays. The
 * stream form is min, then (for sub aggregators) count, the level count and each level's array.
 */
package utils.dataservice.gziplist.aggregator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import utils.dataservice.gziplist.AggregateChunk;
import utils.stream.StreamUtils;

public class MinAggregator
    extends Aggregator
{

  /**
   * Double.MAX_VALUE marks "no value seen yet"; getValue turns that sentinel into NaN.
   */
  double min = Double.MAX_VALUE;

  /**
   * Position within the chunk. addValue adds one per event, including NaN and non-numbers. A
   * merged sub bucket adds its whole eventSpan.
   */
  long count = 0;

  /**
   * Indexed [level][bucket]; a bucket that received no value holds Double.MAX_VALUE after reset.
   */
  double[][] sub_min;


  protected MinAggregator(int chunkSpan, boolean subAggregator)
  {
    super((byte) 1, chunkSpan, subAggregator);
    // initSubAggregator must run before reset, because reset fills the sub arrays and they would
    // still be null otherwise.
    initSubAggregator();
    reset();
  }


  private void initSubAggregator()
  {
    if (subAggregator)
    {
      int subLevels = AggregateChunk.SUB_EVENT_SPAN.length;
      sub_min = new double[subLevels][];
      for (int i = 0; i < subLevels; i++)
      {
        int subEventSpan = AggregateChunk.SUB_EVENT_SPAN[i];
        // For example, a chunk span of 1000 and a level span of 100 give 10 buckets at that level.
        int bucketCount = AggregateChunk.AGGREGATE_EVENT_SPANS[0] / subEventSpan;
        sub_min[i] = new double[bucketCount];
      }
    }
  }


  private void writeSubToStream(OutputStream outStream) throws IOException
  {
    if (subAggregator)
    {
      StreamUtils.writeLong(outStream, count);
      short levels = (short) sub_min.length;
      StreamUtils.writeShort(outStream, levels);
      for (int i = 0; i < levels; i++)
      {
        StreamUtils.writeDoubleArray(outStream, sub_min[i]);
      }
    }
  }


  private void readSubFromStream(InputStream inStream) throws IOException
  {
    if (subAggregator)
    {
      count = StreamUtils.readLong(inStream);
      short levels = StreamUtils.readShort(inStream);
      for (int i = 0; i < levels; i++)
      {
        // Reads into the arrays built by the constructor, so the stream must come from an
        // aggregator with the same level layout and bucket counts.
        StreamUtils.readDoubleArray(inStream, sub_min[i]);
      }
    }
  }


  private void resetSubAggregator()
  {
    if (subAggregator)
    {
      // reset sub aggregations
      count = 0;
      int subLevels = AggregateChunk.SUB_EVENT_SPAN.length;
      for (int i = 0; i < subLevels; i++)
      {
        // MAX_VALUE lets the first Math.min in a bucket take the incoming value.
        Arrays.fill(sub_min[i], Double.MAX_VALUE);
      }
    }
  }


  private void addSubAggregatorValue(Number number)
  {
    if (subAggregator)
    {
      // set in sub aggregations
      int subLevels = AggregateChunk.SUB_EVENT_SPAN.length;
      for (int i = 0; i < subLevels; i++)
      {
        // count is this value's position within the chunk, and every event advances it.
        int bucket = (int) (count / AggregateChunk.SUB_EVENT_SPAN[i]);
        // With a level span of 100, the event at position 250 lands in bucket 2. Once count
        // reaches the chunk span, the index runs past the array.
        sub_min[i][bucket] = Math.min(number.doubleValue(), sub_min[i][bucket]);
      }
      count++;
    }
  }


  private void addSubAggregateValue(Aggregator agg, long startIndex, long eventSpan)
  {
    int subLevels = AggregateChunk.SUB_EVENT_SPAN.length;
    for (int i = 0; i < subLevels; i++)
    {
      if (AggregateChunk.SUB_EVENT_SPAN[i] == eventSpan)
      {
        // For example, startIndex 2300 with a chunk span of 1000 gives offset 300; with eventSpan
        // 100 that is bucket 3 of the level whose span matches. If no level matches, nothing
        // changes.
        long subStartIndex = startIndex % AggregateChunk.AGGREGATE_EVENT_SPANS[0];
        int bucket = (int) (subStartIndex / eventSpan);
        min = Math.min(((MinAggregator) agg).sub_min[i][bucket], min);
        // count moves by the full bucket width, whether or not the bucket was filled.
        count += eventSpan;
      }
    }
  }


  @Override
  public Object getValue()
  {
    // An empty aggregator, or one whose values all were NaN or non-numeric, reports NaN rather
    // than the sentinel.
    if (min == Double.MAX_VALUE)
    {
      return new Double(Double.NaN);
    }
    return new Double(min);
  }


  @Override
  public void writeToStream(OutputStream outStream) throws IOException
  {
    StreamUtils.writeDouble(outStream, min);
    writeSubToStream(outStream);
  }


  @Override
  public void readFromStream(InputStream inStream) throws IOException
  {
    min = StreamUtils.readDouble(inStream);
    readSubFromStream(inStream);
  }


  @Override
  public void reset()
  {
    min = Double.MAX_VALUE;
    resetSubAggregator();
  }


  @Override
  public void addValue(double timestamp, Object object, double previousTimestamp, Object previousObject)
  {
    if (object instanceof Number)
    {
      Number number = (Number) object;
      if (Double.isNaN(number.doubleValue()))
      {
        // NaN returns before the sub buckets are touched, so it does not lower a bucket, but it
        // still takes its position in count.
        if (subAggregator)
        {
          count++;
        }
        return;
      }

      // set in sub aggregations
      addSubAggregatorValue(number);

      min = Math.min(((Number) object).doubleValue(), min);
    }
    else if (subAggregator)
    {
      count++;
    }
  }


  @Override
  public void addAggregateValue(Aggregator agg, long startIndex, long eventSpan)
  {
    if (agg instanceof MinAggregator)
    {
      // Spans shorter than a chunk can only be answered from the other aggregator's sub buckets,
      // so it must have been built with subAggregator set.
      if (eventSpan < AggregateChunk.AGGREGATE_EVENT_SPANS[0])
      {
        // add aggregation from sub aggregator
        addSubAggregateValue(agg, startIndex, eventSpan);
      }
      else
      {
        MinAggregator minAgg = (MinAggregator) agg;
        min = Math.min(minAgg.min, min);
      }
    }
  }

}
