package com.syrorio.sdesktop;

import com.syrorio.utils.streamenc.ChunkFilter;

/**
 * Priorities the session's channels are opened with. The multiplexer treats every channel alike
 * and takes no filter, so the tags carry none (null).
 */
public class Util
{
	public static ChunkFilter low_priority = null;
	public static ChunkFilter med_priority = null;
	public static ChunkFilter high_priority = null;
}
