package utils.stream;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class FixedSizeStreamReaderTest
{
	@Test
	public void keepsTheFirstAndLastBytesOfALongStream() throws Exception
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 1000; i++) sb.append((char) ('a' + i % 26));
		FixedSizeStreamReader reader = new FixedSizeStreamReader(new ByteArrayInputStream(sb.toString().getBytes("UTF-8")), 5, 8);
		reader.join(5000);
		assertEquals(sb.substring(0, 5) + "\n\n...\n\n" + sb.substring(992), reader.getAsString("UTF-8"));
	}
}
