/*
 * Turns the build timestamp into longs. One is the plain 14-digit YYYYMMDDHHMMSS value, and the
 * others put a fixed 4-digit prefix per role in front of it.
 */
package com.syrorio;

public class BuildDateUtil
{

	public static long getMyBuildDateAsLong()
	{
		// For example, 20170331 and 081540 give 20170331081540.
		return Long.parseLong(BuildDate.YMD+BuildDate.HMS);
	}

	/**
	 * Keeps the low 14 digits of any prefixed value and puts the tech prefix in front. For
	 * example, the service value 650120170331081540 becomes 792520170331081540.
	 */
	public static long getFakeTechMagicBuildDate(long YMDHMS)
	{
		return Long.parseLong("7925"+(YMDHMS%100000000000000L));
	}
	public static long getTechMagicBuildDate()
	{
		return Long.parseLong("7925"+BuildDate.YMD+BuildDate.HMS);
	}

	public static long getCustMagicBuildDate()
	{
		return Long.parseLong("6736"+BuildDate.YMD+BuildDate.HMS);
	}

	public static long getServiceMagicBuildDate()
	{
		return Long.parseLong("6501"+BuildDate.YMD+BuildDate.HMS);
	}

	public static long getPatchMagicBuildDate()
	{
		return Long.parseLong("8141"+BuildDate.YMD+BuildDate.HMS);
	}

	/**
	 * The largest prefix still gives an 18-digit value well inside the range of a long.
	 */
	public static long getBigPipeMagicBuildDate()
	{
		return Long.parseLong("9800"+BuildDate.YMD+BuildDate.HMS);
	}

	public static void main(String[] args)
	{
		System.out.println(BuildDate.YMD+"-"+BuildDate.HMS);

		System.out.println(BuildDateUtil.getMyBuildDateAsLong());
		System.out.println(BuildDateUtil.getTechMagicBuildDate());
		System.out.println(BuildDateUtil.getCustMagicBuildDate());
		System.out.println(BuildDateUtil.getServiceMagicBuildDate());

		// Prints the service value after conversion to the tech form.
		System.out.println(getFakeTechMagicBuildDate(getServiceMagicBuildDate()));
	}


}
