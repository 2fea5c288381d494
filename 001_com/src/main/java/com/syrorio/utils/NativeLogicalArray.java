package com.syrorio.utils;

/**
 * A LogicalArray whose pixels live in the native library's memory, one buffer per instance number
 * (see NativeFilteringUtil). The view arithmetic is here; the pixels are reached through JNI, so
 * it is used only once NativeLibraryLoader has loaded the library.
 */
public class NativeLogicalArray implements LogicalArray
{
	int instance, logicalWidth, logicalHeight, size, sourceWidth, totalOffset;

	public NativeLogicalArray(int instance, int logicalWidth, int logicalHeight, int size, int sourceWidth, int totalOffset)
	{
		this.instance = instance;
		this.logicalWidth = logicalWidth;
		this.logicalHeight = logicalHeight;
		this.size = size;
		this.sourceWidth = sourceWidth;
		this.totalOffset = totalOffset;
	}

	public NativeLogicalArray getSubArray(int x, int y, int w, int h)
	{
		return new NativeLogicalArray(instance, w, h, size, sourceWidth, getSourceOffset(x, y));
	}

	public NativeLogicalArray getSubArray(int x, int y, int w, int h, NativeLogicalArray into)
	{
		into.instance = instance;
		into.logicalWidth = w;
		into.logicalHeight = h;
		into.size = size;
		into.sourceWidth = sourceWidth;
		into.totalOffset = getSourceOffset(x, y);
		return into;
	}

	public int getWidth() { return logicalWidth; }

	public int getHeight() { return logicalHeight; }

	public int getSourceOffset(int x, int y)
	{
		return totalOffset + y * sourceWidth + x;
	}

	public int getXY(int x, int y)
	{
		return nativeGet(instance, size, getSourceOffset(x, y));
	}

	public void setXY(int x, int y, int val)
	{
		nativeSet(instance, size, getSourceOffset(x, y), val);
	}

	/** Fills this view with the blank value. */
	public void blank()
	{
		for (int y = 0; y < logicalHeight; y++)
			nativeFill(instance, size, getSourceOffset(0, y), logicalWidth);
	}

	/** Whether the library's buffers can be allocated and used. */
	public native boolean workingOk();

	public native void releaseMemory();

	/** Copies w ints of src from srcOffset to myOffset of this instance's buffer. */
	public native void nativeSetScanline(int instance, int[] src, int srcOffset, int myOffset, int w);

	private native int nativeGet(int instance, int size, int offset);

	private native void nativeSet(int instance, int size, int offset, int val);

	private native void nativeFill(int instance, int size, int offset, int len);
}
