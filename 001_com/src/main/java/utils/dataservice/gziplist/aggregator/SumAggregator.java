/*
 * Computes the sum of the numeric, non-NaN values in a chunk. With subAggregator set, it also
 * keeps per-bucket sums at each AggregateChunk.SUB_EVENT_SPAN level, placed by count, which
 * advances once per event. addAggregateValue adds either another instance's whole value or one of
 * its sub buckets, chosen by whether eventSpan is shorter than a chunk. The stream form is value,
 * then (for sub aggregators) count, the level count and each level's sums.
 */
package utils.dataservice.gziplist.aggregator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import utils.dataservice.gziplist.AggregateChunk;
import utils.stream.StreamUtils;

public class SumAggregator
    extends Aggregator
{

  /**
   * The constructor's reset replaces this NaN with 0. After that, value can be NaN again only
   * through readFromStream.
   */
  double value = Double.NaN;

  /**
   * Position within the chunk. addValue advances it for every event, NaN and non-numeric ones
   * included.
   */
  long count = 0;

  double[][] sub_sum;


  protected SumAggregator(int chunkSpan, boolean subAggregator)
  {
    super((byte) 0, chunkSpan, subAggregator);
    initSubAggregator();
    // After reset the sum is 0, so an aggregator that received no values reports 0.0 from
    // getValue.
    reset();
  }


  private void initSubAggregator()
  {
    if (subAggregator)
    {
      int subLevels = AggregateChunk.SUB_EVENT_SPAN.length;
      sub_sum = new double[subLevels][];
      for (int i = 0; i < subLevels; i++)
      {
        int subEventSpan = AggregateChunk.SUB_EVENT_SPAN[i];
        int bucketCount = AggregateChunk.AGGREGATE_EVENT_SPANS[0] / subEventSpan;
        sub_sum[i] = new double[bucketCount];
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
        // An empty bucket keeps its reset value of 0, so merging it adds nothing.
        sub_sum[i][bucket] = sub_sum[i][bucket] + number.doubleValue();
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
        // 100 that selects bucket 3.
        long subStartIndex = startIndex % AggregateChunk.AGGREGATE_EVENT_SPANS[0];
        int bucket = (int) (subStartIndex / eventSpan);
        value += ((SumAggregator) agg).sub_sum[i][bucket];
        count += eventSpan;
      }
    }
  }


  @Override
  public Object getValue()
  {
    return new Double(value);
  }


  @Override
  public void writeToStream(OutputStream outStream) throws IOException
  {
    StreamUtils.writeDouble(outStream, value);
    writeSubToStream(outStream);
  }


  @Override
  public void readFromStream(InputStream inStream) throws IOException
  {
    // A NaN stored here is handled by the NaN checks in addValue and addAggregateValue.
    value = StreamUtils.readDouble(inStream);
    readSubFromStream(inStream);
  }


  @Override
  public void reset()
  {
    value = 0;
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
        if (subAggregator)
        {
          count++;
        }
        return;
      }

      // Restarts from 0 if value became NaN through readFromStream, so the first real value is not
      // absorbed into NaN.
      if (Double.isNaN(value))
      {
        value = 0;
      }

      // set in sub aggregations
      addSubAggregatorValue(number);

      // add aggregations for all events
      value += number.doubleValue();
    }
    else if (subAggregator)
    {
      count++;
    }
  }


  @Override
  public void addAggregateValue(Aggregator agg, long startIndex, long eventSpan)
  {

    // agg must be a SumAggregator: no type test is made before the casts in this branch and in
    // addSubAggregateValue.
    if (eventSpan < AggregateChunk.AGGREGATE_EVENT_SPANS[0])
    {
      // add aggregation from sub aggregator
      addSubAggregateValue(agg, startIndex, eventSpan);
    }
    else
    {
      SumAggregator sumAgg = (SumAggregator) agg;
      // A NaN total from the other aggregator is skipped. If this one is NaN, it takes the other's
      // total instead of adding to NaN.
      if (!Double.isNaN(sumAgg.value))
      {
        if (Double.isNaN(value))
        {
          value = sumAgg.value;
        }
        else
        {
          value += sumAgg.value;
        }
      }
      // Whole-chunk merges also carry over the other aggregator's event count.
      count += sumAgg.count;
    }
  }

}
