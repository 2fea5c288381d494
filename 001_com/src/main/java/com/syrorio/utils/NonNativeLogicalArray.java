/*
 * Presents a rectangular window onto a flat int array. Logical (x, y) maps to source index
 * totalOffset + y * sourceWidth + x, so several windows can share one backing array without
 * copying it. A sub-array resolves its top-left corner through its parent's offset, so nested
 * windows compose. Row copies between windows are System.arraycopy calls on the two resolved
 * offsets. toStream and fromStream write and read the geometry plus the whole backing array in a
 * run-length form.
 */
package com.syrorio.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class NonNativeLogicalArray implements LogicalArray
{
	/**
	 * The logical size bounds only the loops in toString and the copy length in arraycopyScanline;
	 * getXY and setXY do not check x or y against it.
	 */
	int logicalWidth, logicalHeight;
	public int[] source;
	/**
	 * sourceWidth is the row stride of the backing array, and totalOffset is the source index of
	 * logical (0, 0).
	 */
	int sourceWidth;
	int totalOffset;

	/**
	 * Keeps the current geometry, so the offsets stay meaningful only if the new array has the
	 * same stride.
	 */
	public void setSource (int[] source)
	{
		this.source = source;
	}

	/**
	 * Each phase spins for about 100 ms, doing 1000 ops between clock reads, then multiplies the
	 * count by 10 to scale it to one second; 250,000 ops in the window are reported as 2,500,000.
	 */
	static long[] getSpeed ()
	{
		int[] source = new int[100000];
		NonNativeLogicalArray ar = new NonNativeLogicalArray (0, 0, source, 100, 0, 0);
		long chunkScanlinesPerSecond = 0;
		long t = System.currentTimeMillis () + 100;
		while (System.currentTimeMillis () < t)
		{
			for (int i = 0; i < 1000; i++) // so we don't call System.currentTimeMillis too often
			{
				// Copies the first 32 ints of source onto themselves.
				ar.arraycopy (0, 0, source, 0, 32);
				chunkScanlinesPerSecond++;
			}
		}
		chunkScanlinesPerSecond *= 10;

		long pixelOpsPerSecond = 0;
		long t1 = System.currentTimeMillis () + 100;
		while (System.currentTimeMillis () < t1)
		{
			for (int i = 0; i < 1000; i++) // so we don't call System.currentTimeMillis too often
			{
				ar.setXY (0, 0, 0);
				pixelOpsPerSecond++;
			}
		}
		pixelOpsPerSecond *= 10;

		System.out.println ("[NonNativeLogicalArray] Approximately " + chunkScanlinesPerSecond + " chunk scanlines per second");
		System.out.println ("[NonNativeLogicalArray] Approximately " + pixelOpsPerSecond + " pixel ops per second");

		return new long[]{chunkScanlinesPerSecond, pixelOpsPerSecond};
	}

	protected NonNativeLogicalArray ()
	{
	}

	public NonNativeLogicalArray (int logicalWidth, int logicalHeight, int[] source, int sourceWidth, int sourceX,
			int sourceY)
	{
		// Folds the corner into one offset: sourceX 5, sourceY 5 and sourceWidth 10 give 55.
		this (logicalWidth, logicalHeight, source, sourceWidth, sourceX + (sourceY * sourceWidth));
	}

	public NonNativeLogicalArray (int logicalWidth, int logicalHeight, int[] source, int sourceWidth,
			int totalOffset)
	{
		this.logicalWidth = logicalWidth;
		this.logicalHeight = logicalHeight;
		this.source = source;
		this.sourceWidth = sourceWidth;
		this.totalOffset = totalOffset;
	}

	/**
	 * The child's (0, 0) is the parent's (sourceX, sourceY), resolved through the parent's own
	 * offset, so a child of a child adds both corners.
	 */
	private NonNativeLogicalArray (int logicalWidth, int logicalHeight, NonNativeLogicalArray la,
			int sourceX, int sourceY)
	{
		this.logicalWidth = logicalWidth;
		this.logicalHeight = logicalHeight;
		this.source = la.source;
		this.sourceWidth = la.sourceWidth;
		this.totalOffset = la.getSourceOffset (sourceX, sourceY);
	}

	public NonNativeLogicalArray getSubArray (int sourceX, int sourceY, int logicalWidth, int logicalHeight)
	{
		return new NonNativeLogicalArray (logicalWidth, logicalHeight, this, sourceX, sourceY);
	}

	/**
	 * Fills the given object instead of allocating one. Its old geometry is overwritten and it
	 * ends up sharing this window's backing array.
	 */
	public NonNativeLogicalArray getSubArray (int sourceX, int sourceY, int logicalWidth, int logicalHeight, NonNativeLogicalArray into)
	{
		into.logicalWidth = logicalWidth;
		into.logicalHeight = logicalHeight;
		into.source = source;
		into.sourceWidth = sourceWidth;
		into.totalOffset = getSourceOffset (sourceX, sourceY);
		return into;
	}

	public int getWidth ()
	{
		return logicalWidth;
	}

	public int getHeight ()
	{
		return logicalHeight;
	}

	/**
	 * With totalOffset 55 and sourceWidth 10, y = 2 gives 75.
	 */
	public int getYOffset (int y)
	{
		int off = totalOffset;
		off += y * sourceWidth;
		return off;
	}

	public int getSourceOffset (int x, int y)
	{
		return getYOffset (y) + x;
	}

	public int getXY (int x, int y)
	{
		return source[getSourceOffset (x, y)];
	}

	/**
	 * An index past the end of the array is skipped silently, while a negative index still throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setXY (int x, int y, int val)
	{
		int index = getSourceOffset (x, y);
		if (index < source.length)
		{
			source[index] = val;
		}
	}

	/**
	 * Copies logicalWidth ints from row myY of this window into row logicalY of the destination
	 * window; the destination's width is not consulted.
	 */
	public void arraycopyScanline (int myY, NonNativeLogicalArray logicalArray, int logicalY)
	{
		int myOffset = getSourceOffset (0, myY);
		int logicalOffset = logicalArray.getSourceOffset (0, logicalY);
		System.arraycopy (source, myOffset, logicalArray.source, logicalOffset, logicalWidth);
	}

	public void arraycopyPartialScanline (int myX, int myY, NonNativeLogicalArray logicalArray, int logicalX,
			int logicalY, int width)
	{
		int myOffset = getSourceOffset (myX, myY);
		int logicalOffset = logicalArray.getSourceOffset (logicalX, logicalY);
		System.arraycopy (source, myOffset, logicalArray.source, logicalOffset, width);
	}

	/**
	 * When w exceeds the rest of the row, the copy runs on into the next source row.
	 */
	public void arraycopy (int x, int y, int[] dest, int off, int w)
	{
		System.arraycopy (source, getSourceOffset (x, y), dest, off, w);
	}

	// ENCODE_KEY marks a run (count, value); literal values equal to it are written as REPLACE_KEY
	private final static int ENCODE_KEY = 1, REPLACE_KEY = 2;

	/**
	 * The header is five ints. In the body, single values are written as they are and runs of two
	 * or more as ENCODE_KEY, count, value, so {5,5,5,7} becomes 1,3,5,7. A stored 1 is written as
	 * 2, so it reads back as 2.
	 */
	public void toStream (OutputStream out) throws IOException
	{
		StreamUtils.writeInt (out, logicalWidth);
		StreamUtils.writeInt (out, logicalHeight);
		StreamUtils.writeInt (out, sourceWidth);
		StreamUtils.writeInt (out, totalOffset);
		StreamUtils.writeInt (out, source.length);
		if (source.length > 0)
		{
			// The first element seeds the run, so the loop starts at index 1.
			int currentInt = source[0];
			if (currentInt == ENCODE_KEY) currentInt = REPLACE_KEY;
			int currentCount = 1;
			for (int i = 1; i < source.length; i++)
			{
				int newInt = source[i];
				if (newInt == ENCODE_KEY) newInt = REPLACE_KEY;
				if (newInt != currentInt)
				{
					if (currentCount == 1)
					{
						StreamUtils.writeInt (out, currentInt);
					}
					else
					{
						StreamUtils.writeInt (out, ENCODE_KEY);
						StreamUtils.writeInt (out, currentCount);
						StreamUtils.writeInt (out, currentInt);
					}
					currentCount = 1;
					currentInt = newInt;
				}
				else
				{
					currentCount++;
				}
			}
			// Flushes the last run, which the loop never writes because it writes only when the
			// value changes.
			if (currentCount == 1)
			{
				StreamUtils.writeInt (out, currentInt);
			}
			else
			{
				StreamUtils.writeInt (out, ENCODE_KEY);
				StreamUtils.writeInt (out, currentCount);
				StreamUtils.writeInt (out, currentInt);
			}
		}
	}

	/**
	 * Only grows, is shared by every fromStream call, and is handed directly to the returned array
	 * as its source.
	 */
	static int[] bufferArray = null;

	public static NonNativeLogicalArray fromStream (InputStream in) throws IOException
	{
		int logicalWidth = StreamUtils.readInt (in);
		int logicalHeight = StreamUtils.readInt (in);
		int sourceWidth = StreamUtils.readInt (in);
		int totalOffset = StreamUtils.readInt (in);
		int length = StreamUtils.readInt (in);
		if (length < 0)
		{
			throw new IOException ("Invalid array length: " + length);
		}
		// When the buffer kept from an earlier call is longer than length, the extra tail keeps
		// its old values.
		if (bufferArray == null || bufferArray.length < length) bufferArray = new int[length];

		int i = 0;
		while (i < length)
		{
			int newInt = StreamUtils.readInt (in);
			if (newInt == ENCODE_KEY)
			{
				int count = StreamUtils.readInt (in);
				// Rejects any run that would overrun the declared length, so writes stay inside
				// bufferArray.
				if (count < 0 || count > length - i)
				{
					throw new IOException ("Invalid run length: " + count);
				}
				newInt = StreamUtils.readInt (in);
				for (int change = 0; change < count; change++)
				{
					bufferArray[i++] = newInt;
				}
			}
			else
			{
				bufferArray[i++] = newInt;
			}
		}

		return new NonNativeLogicalArray (logicalWidth, logicalHeight, bufferArray, sourceWidth, totalOffset);
	}

	/**
	 * Values are joined with commas and rows end with a newline. Reading goes through getXY, so
	 * only the window is shown.
	 */
	public String toString ()
	{
		StringBuffer sb = new StringBuffer ();
		for (int y = 0; y < getHeight (); y++)
		{
			for (int x = 0; x < getWidth (); x++)
			{
				sb.append (getXY (x, y));
				if (x < (getWidth () - 1)) sb.append (',');
			}
			sb.append ('\n');
		}
		return sb.toString ();
	}

	/**
	 * Times plain loops against System.arraycopy and Arrays.fill, then prints windows of src,
	 * where src[i] = i.
	 */
	public static void main (String[] args)
	{
		System.out.println (getSpeed ());
		int[] src = new int[100];
		for (int i = 0; i < src.length; i++) src[i] = i;

		int[] array = new int[10000000];
		int[] array2 = new int[10000000];

		long start = System.currentTimeMillis ();
		for (int i = 0; i < array.length; i++)
		{
			array2[i] = array[i];
		}
		long end = System.currentTimeMillis ();
		System.out.println ("Old copy = " + (end - start));

		long start1 = System.currentTimeMillis ();
		System.arraycopy (array, 0, array2, 0, array.length);
		long end1 = System.currentTimeMillis ();
		System.out.println ("Old copy = " + (end1 - start1));

		long start2 = System.currentTimeMillis ();
		for (int i = 0; i < array.length; i++)
		{
			array[i] = 0;
		}
		long end2 = System.currentTimeMillis ();
		System.out.println ("Total = " + (end2 - start2));

		long start3 = System.currentTimeMillis ();
		for (int i = 0; i < array.length; i++)
		{
			array[i] = 0;
		}
		long end3 = System.currentTimeMillis ();
		System.out.println ("Total = " + (end3 - start3));

		long start4 = System.currentTimeMillis ();
		for (int i = 0; i < array.length; i++)
		{
			array[i] = 0;
		}
		long end4 = System.currentTimeMillis ();
		System.out.println ("Total = " + (end4 - start4));

		long start21 = System.currentTimeMillis ();
		Arrays.fill (array, 0);
		long end21 = System.currentTimeMillis ();
		System.out.println ("Total = " + (end21 - start21));

		long start22 = System.currentTimeMillis ();
		Arrays.fill (array, 10);
		long end22 = System.currentTimeMillis ();
		System.out.println ("Total = " + (end22 - start22));

		long start23 = System.currentTimeMillis ();
		Arrays.fill (array, 10);
		long end23 = System.currentTimeMillis ();
		System.out.println ("Total = " + (end23 - start23));

		System.out.println (new NonNativeLogicalArray (10, 10, src, 10, 0, 0));
		// The corner (5, 5) gives offset 55, so the first row prints 55,56,57,58,59.
		System.out.println (new NonNativeLogicalArray (5, 5, src, 10, 5, 5));
		System.out.println (new NonNativeLogicalArray (5, 5, src, 10, 0, 0));
		System.out.println (new NonNativeLogicalArray (3, 3, src, 10, 1, 1));
		// The sub-array's corner lands on src[11], so its first row runs from 11 to 18.
		System.out.println (
		new NonNativeLogicalArray (10, 10, src, 10, 0, 0).getSubArray (1, 1, 8, 8));
	}
}
