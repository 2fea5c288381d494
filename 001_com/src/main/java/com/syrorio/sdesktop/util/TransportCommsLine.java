package com.syrorio.sdesktop.util;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The streams of the link a session was set up on, kept to negotiate later transport switches.
 */
public class TransportCommsLine
{
	public InputStream in;
	public OutputStream out;
}
