package utils.progtools;

import java.util.TimeZone;

/** Moves a millisecond time between UTC and a zone's local wall-clock time. */
public class TimeConverter
{
	public static long toUTC(long localTime, TimeZone zone)
	{
		long guess = localTime - zone.getOffset(localTime);
		return localTime - zone.getOffset(guess);
	}

	public static long toLocalTime(long utcTime, TimeZone zone)
	{
		return utcTime + zone.getOffset(utcTime);
	}
}
