/*
 * Turns a byte count into a short readable string with a 1024-based unit, through one shared
 * instance. It tests the unit sizes from largest down and divides by the first one the count
 * strictly exceeds.
 */
package utils.swing.formatters;

import java.text.DecimalFormat;

public class DataSizeFormatter		
{
	public static final DataSizeFormatter INSTANCE = new DataSizeFormatter();

	private static final long SIZE_KB = (1024l);
	private static final long SIZE_MB = (1024*1024l);
	private static final long SIZE_GB = (1024*1024*1024l);
	private static final long SIZE_TB = (1024*1024*1024*1024l);
	private static final long SIZE_PB = (1024l*1024*1024*1024*1024);

	private static final DecimalFormat df = new DecimalFormat("###,###,###,###,###,###,###,##0.#");

	private DataSizeFormatter()
	{
	}

	public String getFormattedSize(long bytes)
	{
		// The comparisons are strict, so exactly 1024 bytes prints as "1024 B", while 1536 bytes
		// gives 1536/1024 = 1.5 and prints "1.5 KB". Zero and negative counts fall through to the
		// plain byte branch.
		if (bytes > SIZE_PB)
		{
			return df.format((double) bytes / SIZE_PB) + " PB";
		}
		else if (bytes > SIZE_TB)
		{
			return df.format((double) bytes / SIZE_TB) + " TB";
		}
		else if (bytes > SIZE_GB)
		{
			return df.format((double) bytes / SIZE_GB) + " GB";
		}
		else if (bytes > SIZE_MB)
		{
			return df.format((double) bytes / SIZE_MB) + " MB";
		}
		else if (bytes > SIZE_KB)
		{
			return df.format((double) bytes / SIZE_KB) + " KB";
		}
		else 
		{
			return bytes + " B";
		}
	}
}
