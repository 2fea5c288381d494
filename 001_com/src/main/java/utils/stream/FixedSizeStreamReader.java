/*
 * Starts a daemon thread from its constructor that drains an InputStream. The first
 * firstBytesToKeep bytes go into a ByteArrayOutputStream, and everything after goes into a
 * circular buffer of lastBytesToKeep bytes that holds only the latest data. getAsString joins the
 * kept head and tail.
 */
package utils.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import utils.progtools.buffers.CircularByteBuffer;
import utils.progtools.buffers.CircularByteBufferOutputStream;

/** Keeps only the first and the last bytes of a stream, discarding the data in between. */
public class FixedSizeStreamReader extends Thread
{
	ByteArrayOutputStream firstBit = new ByteArrayOutputStream();
	CircularByteBufferOutputStream secondByteStream;
	CircularByteBuffer buffer;

	private InputStream in;
	/** Bytes from the start to keep. */
	private int firstBytesToKeep;
	private int lastBytesToKeep;

	public FixedSizeStreamReader(InputStream in, int firstBytesToKeep, int lastBytesToKeep)
	{
		super("FixedSizeStreamReader");
		this.firstBytesToKeep = firstBytesToKeep;
		this.lastBytesToKeep = lastBytesToKeep;
		this.in = in;
		buffer = new CircularByteBuffer(lastBytesToKeep, false, false);
		secondByteStream = new CircularByteBufferOutputStream(buffer);
		setDaemon(true);
		start();
	}

	public String getAsString(String encoding) throws UnsupportedEncodingException
	{
		if (buffer.size() == 0) return new String(firstBit.toString(encoding));
		// A buffer that is not full means no tail bytes were dropped, so head and tail are joined
		// directly. A full buffer may have overwritten bytes, so an ellipsis marks the gap. The
		// tail is decoded as UTF-8 whatever encoding is passed.
		if (buffer.size() < lastBytesToKeep) return ""+(new String(firstBit.toString(encoding)))+(new String(buffer.getResult(), "UTF-8"));
		return ""+(new String(firstBit.toString(encoding)))+"\n\n...\n\n"+(new String(buffer.getResult(), "UTF-8"));
	}

	@Override
	public void run()
	{
		try
		{
			int n = 0; byte[] buf = new byte[50 * 1024];
			while (n != -1)
			{
				n = in.read(buf, 0, buf.length);
				if (n > 0) {
					int firstSize = firstBit.size();
					if (firstSize < firstBytesToKeep) {
						// Splits one read between the two parts: with 100 head bytes wanted, 80
						// kept and n = 50, 20 bytes go to the head and the other 30, from offset
						// 20, to the tail.
						int diff = Math.min(firstBytesToKeep - firstSize, n);
						firstBit.write(buf, 0, diff);
						n -= diff;
						if (n > 0) {
							secondByteStream.write(buf, diff, n);
						}
					} else {
						secondByteStream.write(buf, 0, n);
					}
				}
			}
		}
		catch (IOException e)
		{}
	}


}
