package utils.progtools.buffers;

import java.io.OutputStream;

/** Writes into a CircularByteBuffer; with non-blocking writes the buffer keeps the latest bytes. */
public class CircularByteBufferOutputStream extends OutputStream
{
	private final CircularByteBuffer buffer;

	public CircularByteBufferOutputStream(CircularByteBuffer buffer)
	{
		this.buffer = buffer;
	}

	public void write(int b)
	{
		buffer.add((byte) b);
	}

	public void write(byte[] b, int off, int len)
	{
		for (int i = off; i < off + len; i++)
			buffer.add(b[i]);
	}
}
