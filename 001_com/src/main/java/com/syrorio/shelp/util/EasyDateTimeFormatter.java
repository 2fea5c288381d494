/*
 * Formats millisecond timestamps as a localised date word for yesterday, today or tomorrow, or as
 * "dd MMM yyyy", followed by a short locale time. formatDate loads the current time and the target
 * time into two reused Calendar fields and tests them with the static day helpers, which compare
 * year and day-of-year.
 */
package com.syrorio.shelp.util;

import com.syrorio.SafeResourceBundle;
import com.syrorio.shelp.common.Language;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Formats previous or future long times in ms into localised human formats.
 */
public class EasyDateTimeFormatter {

    private static final SimpleDateFormat DATE_SDF = new SimpleDateFormat("dd MMM yyyy");

    private static final DateFormat TIME_SDF = DateFormat.getTimeInstance(DateFormat.SHORT);
    
    private Calendar nowCalendar = GregorianCalendar.getInstance();
    private Calendar dateCalendar = GregorianCalendar.getInstance();
    
    public String formatDateTime(long timeMS) {
        return formatDate(timeMS) + " " + formatTime(timeMS);
    }
    
    public String formatDate(long timeMS) {
        long currentTime = System.currentTimeMillis();
        nowCalendar.setTimeInMillis(currentTime);
        dateCalendar.setTimeInMillis(timeMS);
        
        // only today, yesterday, tomorrow have special names.
        if(Math.abs(currentTime - timeMS) < (2 * 24 * 60 * 60 * 1000)) {
            if(isYesterday(nowCalendar, dateCalendar)) {
                return Language.DEFLANG.getString("YESTERDAY");
            } else if(isToday(nowCalendar, dateCalendar)) {
                return Language.DEFLANG.getString("TODAY");
            } else if(isTomorrow(nowCalendar, dateCalendar)) {
                return Language.DEFLANG.getString("TOMORROW");
            }
        }
        
        return DATE_SDF.format(new Date(timeMS));
    }
    
    public String formatTime(long timeMS) {
        return TIME_SDF.format(new Date(timeMS));
    }
    
    /**
     * Moves a clone of other forward one day so the caller's calendar is unchanged; Calendar.add
     * rolls over years, so 31 Dec plus one is 1 Jan of the next year.
     */
    public static boolean isYesterday(Calendar today, Calendar other) {
        other = (Calendar)other.clone();
        other.add(Calendar.DATE, 1);
        return isToday(today, other);
    }
    public static boolean isTomorrow(Calendar today, Calendar other) {
        other = (Calendar)other.clone();
        other.add(Calendar.DATE, -1);
        return isToday(today, other);
    }
    /**
     * Same year and same day of year, each read in its own calendar's time zone.
     */
    public static boolean isToday(Calendar today, Calendar other) {
        if(today.get(Calendar.YEAR) == other.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Loads a test bundle so the Language lookups resolve, then prints now and twenty offsets from
     * -50 to +45 hours in 5-hour steps.
     */
    public static void main(String[] args) throws IOException {
        SafeResourceBundle.loadTestBundle();
        EasyDateTimeFormatter formatter = new EasyDateTimeFormatter();
        System.out.println(formatter.formatDateTime(System.currentTimeMillis()));
        for(int i=-10;i<10;i++)
        {
            System.out.println(formatter.formatDateTime(System.currentTimeMillis() + ((i * 5)*60*60*1000)));
        }
    }
}
