/*
 * Reads a byte stream as a sequence of bit fields, most significant bit first, and keeps the
 * unread low bits of the current byte between calls.
 */
package utils.progtools.streams;

import java.io.IOException;
import java.io.InputStream;

public class BitInputStream extends InputStream
{
	private InputStream myInput;
	private int myBitCount;
	private int myBuffer;

	public BitInputStream(InputStream in)
	{
		myInput = in;
	}

	public void close() throws IOException
	{
		try
		{
			if (myInput != null)
			{
				myInput.close();
			}
		}
		finally
		{
			super.close();
		}
	}

	private final static int BITS_PER_BYTE = 8;
	private static final int[] bmask = {0, 1, 3, 7, 0xf, 0x1f, 0x3f, 0x7f, 0xff, 0x1ff, 0x3ff, 0x7ff,
	0xfff, 0x1fff, 0x3fff, 0x7fff, 0xffff,
	0x1ffff, 0x3ffff, 0x7ffff, 0xfffff, 0x1fffff, 0x3fffff,
	0x7fffff, 0xffffff, 0x1ffffff, 0x3ffffff,
	0x7ffffff, 0xfffffff, 0x1fffffff, 0x3fffffff,
	0x7fffffff, 0xffffffff
	};

	/**
	 * Places all buffered bits in the high positions of the result, refills one byte at a time,
	 * then takes the top bits of the last byte. Example: readBits(3) on 0xB4 returns 5 and keeps
	 * 0x14 with 5 bits. Returns -1 at end of stream or on null input, losing the bits already
	 * gathered.
	 */
	public int readBits(int howManyBits) throws IOException
	{
		int retval = 0;
		if (myInput == null)
			return -1;
		while (howManyBits > myBitCount)
		{
			retval |= myBuffer << (howManyBits - myBitCount);
			howManyBits -= myBitCount;
			myBuffer = myInput.read();
			if (myBuffer == -1)
				return -1;
			myBitCount = BITS_PER_BYTE;
		}
		if (howManyBits > 0)
		{
			retval |= myBuffer >> (myBitCount - howManyBits);
			myBuffer &= bmask[myBitCount - howManyBits];
			myBitCount -= howManyBits;
		}
		return retval;
	}

	public boolean haveReadEntireByte()
	{
		if (myBitCount == 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the next 8 bits, which need not be byte-aligned.
	 */
	public int read() throws IOException
	{
		return readBits(8);
	}

	public void clearBuffer()
	{
		myBitCount = 0;
	}

}
