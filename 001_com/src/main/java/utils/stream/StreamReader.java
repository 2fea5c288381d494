/*
 * Starts a daemon thread in its constructor that reads the given stream to its end through a
 * BufferedInputStream. It appends the bytes to an in-memory buffer unless discard is set.
 * getAsString decodes what has been gathered so far as ASCII.
 */
package utils.stream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class StreamReader extends Thread
{
	OpenByteArrayOutputStream bout = new OpenByteArrayOutputStream();
	InputStream in;
	/** Drains the stream without keeping the data read. */
	boolean discard;

	public void clear()
	{
		bout.reset();
	}

	public StreamReader(InputStream in, boolean discard)
	{
		this.in = new BufferedInputStream(in);
		this.discard = discard;
		setDaemon(true);
		start();
	}

	public String getAsString()
	{
		// Copies only the first size() bytes of the backing array, while holding the lock on bout.
		try { synchronized (bout) { return new String(bout.getByteArray(), 0, bout.size(), "ASCII"); } }
		catch (UnsupportedEncodingException e) { return "Unsupported ASCII encoding??"; }
	}

	@Override
	public void run()
	{
		try
		{
			int n = 0; byte[] buf = new byte[1024];
			while (n != -1)
			{
				n = in.read(buf, 0, buf.length);
				if (!discard && n > 0) bout.write(buf, 0, n);
			}
		}
		catch (IOException e)
		{}
	}
}
