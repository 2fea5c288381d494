package utils.dataservice;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utils.dataservice.gziplist.ChunkHeader;
import utils.dataservice.local.datalist.DoubleList;
import utils.dataservice.local.datalist.split.SplitByteArrayList;

public class TimedListTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static double value(int i) {
		return (i * 37) % 101 - 50;
	}

	/** Records survive a reopen; aggregates over a range match the values read back, whether they come from stored aggregate chunks, sub buckets or single events. */
	@Test
	public void appendReopenReadAndAggregate() throws Exception {
		File file = new File(tmp.getRoot(), "values.dat");
		int n = 2550;
		DoubleList list = new DoubleList(file, new ChunkHeader(16));
		for (int i = 0; i < n; i++)
			list.addDouble(1000.0 + i * 10, value(i));
		list.close();

		list = new DoubleList(file, new ChunkHeader());
		assertEquals(n, list.size());
		Object[] range = list.getValues(995, 1005);
		for (int i = 0; i < range.length; i++)
			assertEquals(value(995 + i), (Double) range[i], 0);
		assertEquals(1000.0 + 1234 * 10, list.getTime(1234), 0);
		assertEquals(1234, list.getIndex(1000.0 + 1234 * 10));

		long[][] ranges = { { 0, 2549 }, { 0, 2100 }, { 300, 1450 }, { 17, 18 }, { 1000, 2000 } };
		for (long[] r : ranges) {
			double min = Double.MAX_VALUE, sum = 0;
			for (long i = r[0]; i <= r[1]; i++) {
				min = Math.min(min, value((int) i));
				sum += value((int) i);
			}
			Object[] agg = list.getSpecificAggregateValues(r[0], r[1], new byte[] { 1, 0 }, null);
			assertEquals(Arrays.toString(r), min, (Double) agg[0], 0);
			assertEquals(Arrays.toString(r), sum, (Double) agg[1], 1e-9);
		}

		list.add(1000.0 + n * 10, 500.0);
		list.close();
		list = new DoubleList(file, new ChunkHeader());
		assertEquals(n + 1, list.size());
		assertEquals(500.0, (Double) list.getLastValue(), 0);
		list.close();
	}

	/** A partial last chunk taken back into memory at a reopen stays readable and stored after a flush with no new event. */
	@Test
	public void reopenedPartialChunkSurvivesFlush() throws Exception {
		File file = new File(tmp.getRoot(), "partial.dat");
		DoubleList list = new DoubleList(file);
		for (int i = 0; i < 150; i++)
			list.addDouble(i, value(i));
		list.close();

		list = new DoubleList(file);
		list.flush();
		assertEquals(value(149), (Double) list.getValue(149), 0);
		list.add(150, 500.0);
		list.close();
		list = new DoubleList(file);
		assertEquals(151, list.size());
		assertEquals(value(120), (Double) list.getValue(120), 0);
		list.close();
	}

	/** NaN values early in a span keep the later values in their own sub buckets, so min and sum over a range match. */
	@Test
	public void nanValuesKeepSubBucketPositions() throws Exception {
		File file = new File(tmp.getRoot(), "nan.dat");
		DoubleList list = new DoubleList(file);
		for (int i = 0; i < 1100; i++)
			list.addDouble(i, i < 5 ? Double.NaN : i);
		Object[] agg = list.getSpecificAggregateValues(100, 250, new byte[] { 1, 0 }, null);
		assertEquals(100.0, (Double) agg[0], 0);
		assertEquals((100 + 250) * 151 / 2, (Double) agg[1], 0);
		list.close();
	}

	/** Variable-length records split over several files read back in order, with the header kept. */
	@Test
	public void splitListOfByteArrays() throws Exception {
		File file = new File(tmp.getRoot(), "video.svf");
		SplitByteArrayList list = new SplitByteArrayList(file, new ChunkHeader(new byte[] { 1, 2, 3 }), 3000);
		for (int i = 0; i < 450; i++)
			list.addBytes(i, new byte[i % 7 + 1]);
		list.writeHeader();
		list.close();

		list = new SplitByteArrayList(file, new ChunkHeader(), 3000);
		assertTrue(list.getTimedListFiles().length > 1);
		assertEquals(450, list.size());
		for (int i = 0; i < 450; i += 13) {
			assertEquals(i % 7 + 1, list.getBytes(i).length);
			assertEquals(i, list.getTime(i), 0);
		}
		assertEquals(321, list.getIndex(321.0));
		list.close();
	}
}
