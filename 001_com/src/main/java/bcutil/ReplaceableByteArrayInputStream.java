/*
 * Byte-array input stream whose buffer can be swapped, so one instance reads successive arrays.
 */
package bcutil;

import java.io.ByteArrayInputStream;

public class ReplaceableByteArrayInputStream extends ByteArrayInputStream
{

	public ReplaceableByteArrayInputStream(byte[] dat)
	{
		super(dat);
	}

	public void reset(byte[] dat)
	{
		this.buf = dat;
		this.pos = 0;
		this.count = dat.length;
	}
	
}
