/*
 * Turns a millisecond span into whole days and moves a timestamp one year forward using the
 * default Calendar.
 */
package utils.progtools.date;

import java.util.Calendar;

public class DateUtil {

	public static int getDaysBetween(long startTime, long endTime) {
		long diff = endTime - startTime;

		// convert to days
		diff = diff / 1000L / 60L / 60L / 24L;

		// The integer division truncates, so a span of 47 hours gives 1 day.
		return ( int ) diff;
	} 
	
	public static long addYearTo(long timeMS) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeMS);
		c.roll(Calendar.YEAR, /* rolls forward */ true);
		return c.getTimeInMillis();
	}
}
