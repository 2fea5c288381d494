package com.syrorio.nodelink;

import java.io.IOException;

// Signals a link or stream that has gone quiet.

public class QuietException extends IOException
{
	/**
	 * A subclass of IOException, so handlers that catch IOException also catch this.
	 */
	public QuietException(String reason)
	{
		super(reason);
	}
}
