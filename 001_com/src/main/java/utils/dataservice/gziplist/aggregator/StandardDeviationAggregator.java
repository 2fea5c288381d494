/*
 * Collects the count, sum and sum of squares of numeric, non-NaN values and derives the sample
 * standard deviation from them on demand. With subAggregator set, it also keeps per-bucket sums
 * and sums of squares at each AggregateChunk.SUB_EVENT_SPAN level. These let addAggregateValue
 * merge either a whole chunk or one sub bucket of another instance. Because all three totals are
 * plain sums, merging means adding them.
 */
package utils.dataservice.gziplist.aggregator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import utils.dataservice.gziplist.AggregateChunk;
import utils.stream.StreamUtils;

public class StandardDeviationAggregator
    extends Aggregator
{

  /**
   * Kept as a double and written to the stream as one. It counts only the values actually summed.
   */
  private double n = 0;

  private double sumXSqrd = 0;

  private double sumX = 0;

  /**
   * Indexed [level][bucket]: the sum of squares of the values in that bucket.
   */
  double[][] sub_sumsq;

  double[][] sub_sum;

  /**
   * Position within the chunk for bucket indexing. Only non-NaN numbers advance it here.
   */
  long count = 0;


  protected StandardDeviationAggregator(int chunkSpan, boolean subAggregator)
  {
    super((byte) 4, chunkSpan, subAggregator);
    // The arrays must exist before reset zeroes them.
    initSubAggregator();
    reset();
  }


  private void initSubAggregator()
  {
    if (subAggregator)
    {
      int subLevels = AggregateChunk.SUB_EVENT_SPAN.length;
      sub_sum = new double[subLevels][];
      sub_sumsq = new double[subLevels][];
      for (int i = 0; i < subLevels; i++)
      {
        int subEventSpan = AggregateChunk.SUB_EVENT_SPAN[i];
        int bucketCount = AggregateChunk.AGGREGATE_EVENT_SPANS[0] / subEventSpan;
        sub_sum[i] = new double[bucketCount];
        sub_sumsq[i] = new double[bucketCount];
      }
    }
  }


  private void writeSubToStream(OutputStream outStream) throws IOException
  {
    if (subAggregator)
    {
      StreamUtils.writeLong(outStream, count);
      short levels = (short) sub_sum.length;
      StreamUtils.writeShort(outStream, levels);
      for (int i = 0; i < levels; i++)
      {
        StreamUtils.writeDoubleArray(outStream, sub_sum[i]);
        // Each level writes its sum array and then its sum-of-squares array, and readSubFromStream
        // reads them in that same interleaved order.
        StreamUtils.writeDoubleArray(outStream, sub_sumsq[i]);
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
        StreamUtils.readDoubleArray(inStream, sub_sum[i]);
        StreamUtils.readDoubleArray(inStream, sub_sumsq[i]);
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
        Arrays.fill(sub_sum[i], 0);
        Arrays.fill(sub_sumsq[i], 0);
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
        // With a level span of 100, the value at position 250 adds to bucket 2 of both arrays.
        int bucket = (int) (count / AggregateChunk.SUB_EVENT_SPAN[i]);
        sub_sum[i][bucket] = sub_sum[i][bucket] + number.doubleValue();
        sub_sumsq[i][bucket] = sub_sumsq[i][bucket] + Math.pow(number.doubleValue(), 2);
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
        long subStartIndex = startIndex % AggregateChunk.AGGREGATE_EVENT_SPANS[0];
        int bucket = (int) (subStartIndex / eventSpan);
        sumX += ((StandardDeviationAggregator) agg).sub_sum[i][bucket];
        sumXSqrd += ((StandardDeviationAggregator) agg).sub_sumsq[i][bucket];
        // n grows by the number of values the bucket actually holds, which is at most eventSpan.
        long filled = ((StandardDeviationAggregator) agg).count - (long) bucket * eventSpan;
        n += Math.min(eventSpan, Math.max(0, filled));
        count += eventSpan;
      }
    }
  }


  @Override
  public Object getValue()
  {
    // A sample deviation needs at least two values; this also keeps n*(n-1) from being zero.
    if (n == 0 || n == 1)
    {
      return new Double(Double.NaN);
    }

    // For the values 2 and 4: n = 2, sumX = 6, sumXSqrd = 20, so (40 - 36) / (2 * 1) = 2, and the
    // result is sqrt(2), about 1.414.
    double temp = n * sumXSqrd - Math.pow(sumX, 2);
    temp /= n * (n - 1);
    // Rounding can make the difference slightly negative for nearly equal values; clamping keeps
    // sqrt from returning NaN.
    temp = Math.max(0, temp);

    return new Double(Math.sqrt(temp));
  }


  @Override
  public void writeToStream(OutputStream outStream) throws IOException
  {
    // readFromStream reads the fields back in this same order: n, sumXSqrd, sumX.
    StreamUtils.writeDouble(outStream, n);
    StreamUtils.writeDouble(outStream, sumXSqrd);
    StreamUtils.writeDouble(outStream, sumX);
    writeSubToStream(outStream);
  }


  @Override
  public void readFromStream(InputStream inStream) throws IOException
  {
    n = StreamUtils.readDouble(inStream);
    sumXSqrd = StreamUtils.readDouble(inStream);
    sumX = StreamUtils.readDouble(inStream);
    readSubFromStream(inStream);
  }


  @Override
  public void reset()
  {
    n = 0;
    sumXSqrd = 0;
    sumX = 0;
    resetSubAggregator();
  }


  @Override
  public void addValue(double timestamp, Object object, double previousTimestamp, Object previousObject)
  {
    if (object instanceof Number)
    {
      double value = ((Number) object).doubleValue();
      // NaN and non-numeric values return without touching count, so sub bucket positions count
      // only the values that were added.
      if (Double.isNaN(value))
      {
        return;
      }

      // set in sub aggregations
      addSubAggregatorValue((Number) object);

      // add aggregations for all events
      sumXSqrd += Math.pow(value, 2);
      sumX += value;
      n++;
    }
  }


  @Override
  public void addAggregateValue(Aggregator agg, long startIndex, long eventSpan)
  {
    if (agg instanceof StandardDeviationAggregator)
    {
      if (eventSpan < AggregateChunk.AGGREGATE_EVENT_SPANS[0])
      {
        // add aggregation from sub aggregator
        addSubAggregateValue(agg, startIndex, eventSpan);
      }
      else
      {
        StandardDeviationAggregator sagg = (StandardDeviationAggregator) agg;
        // All three totals are additive, so a whole-chunk merge adds them field by field and the
        // formula in getValue stays correct.
        sumXSqrd += sagg.sumXSqrd;
        sumX += sagg.sumX;
        n += sagg.n;
      }
    }
  }

}
