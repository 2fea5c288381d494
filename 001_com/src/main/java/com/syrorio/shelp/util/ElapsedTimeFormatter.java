/*
 * Turns a duration in milliseconds into localized text in three ways. getFormattedTime reports
 * only the largest unit reached, with the count truncated; the "ago" and "in" methods wrap that
 * result. getCompleteFormattedTime lists every unit down to milliseconds.
 * getAbbreviatedFormattedTime writes days, months and years as words and anything under a day as a
 * UTC clock string. Unit words come from Language.DEFLANG by key and are singular only when the
 * count is exactly 1. Months count as 31 days and years as 365, and both breakdown methods call
 * themselves on the remainder until it reaches zero.
 */
package com.syrorio.shelp.util;

import com.syrorio.SafeResourceBundle;
import com.syrorio.shelp.common.Language;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ElapsedTimeFormatter {
    /**
     * Unit lengths in milliseconds. ONE_MONTH and ONE_YEAR are larger than an int can hold, so
     * their L suffix makes the product be computed in long arithmetic.
     */
    private static final long ONE_SEC = 1000;
    private static final long ONE_MIN = 60*1000;
    private static final long ONE_HOUR = 60*60*1000;
    private static final long ONE_DAY = 24L*60*60*1000;
    private static final long ONE_MONTH = 31L*24*60*60*1000;
    private static final long ONE_YEAR = 365L*24*60*60*1000;

    /**
     * Every value passed in is a long quotient, so the output is a plain integer with no grouping
     * separators, e.g. 36 gives "36" and -5 gives "-5".
     */
    private static final DecimalFormat df = new DecimalFormat("#######################0.#################################");

    /**
     * Both formatters are static and shared by every instance; the static block below sets their
     * zone.
     */
    private static final SimpleDateFormat ABBREVIATED_TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");
    private static final SimpleDateFormat ABBREVIATED_TIME_FORMAT_NOMS = new SimpleDateFormat("HH:mm:ss");
    static {
        // The duration is formatted as an instant after the epoch, so in UTC the HH:mm:ss fields
        // read as elapsed hours, minutes and seconds. Example: 36,723,123 ms gives 10:12:03.123. A
        // local zone would shift the hours by its offset.
        ABBREVIATED_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        ABBREVIATED_TIME_FORMAT_NOMS.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Flags NaN, either infinity, Double.MAX_VALUE and Double.MIN_VALUE, the smallest positive
     * double. The public methods pass a long, which Java widens to double for this call.
     */
    protected boolean isBad(double t){
        if(Double.isNaN(t) || Double.isInfinite(t) || Double.MAX_VALUE==t || Double.MIN_VALUE==t){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Return a formatted time for "AGO" times
     * @param timeInMillis
     * @return
     */
    public String getFormattedTimeAgo(long timeInMillis){
        // A flagged value gives "-" here and in getFormattedTimeIn, but "" from the other
        // formatters.
        if(isBad(timeInMillis)){
            return "-";
        }
        // Spanish and French put the "ago" word before the time
        if(Language.DEFLANG_ID.equalsIgnoreCase("es") || Language.DEFLANG_ID.equalsIgnoreCase("fr")){
            // The language is read from Language.DEFLANG_ID and compared case-insensitively. Every
            // other language gets the AGO_TIME text after the duration instead.
            return Language.DEFLANG.getString("AGO_TIME") + " " + getFormattedTime(timeInMillis);
        }else{
            return getFormattedTime(timeInMillis) + " " + Language.DEFLANG.getString("AGO_TIME");
        }
    }

    /**
     * Return a formatted time for "IN" times
     *
     * @param timeInMillis
     * @return
     */
    public String getFormattedTimeIn(long timeInMillis){
        if(isBad(timeInMillis)){
            return "-";
        }
        // The IN_TIME text goes before the duration whatever the language.
        return Language.DEFLANG.getString("IN_TIME") + " " + getFormattedTime(timeInMillis);
    }

    /**
     * Return a correctly formatted text
     *
     * @param timeInMillis Time in milliseconds since it occurred
     * @return
     */
    public String getFormattedTime(long timeInMillis){
        // Walks the thresholds from smallest to largest and reports the truncated count of the
        // first unit the value stays below the next step of. Example: 90,000 ms is under ONE_HOUR,
        // and 90,000/60,000 = 1, so the result is "1" with UNIT_MINUTE and the extra 30 seconds
        // are dropped.
        if(isBad(timeInMillis)){
            return "";
        }

        // "unit" will be translated by the way. (eg: 1 second; 2 seconds)   [UNIT_MILLISECOND] [UNIT_MILLISECONDS] [UNIT_SECOND] [UNIT_SECONDS] [UNIT_MINUTE] [UNIT_MINUTES] [UNIT_HOUR] [UNIT_HOURS] [UNIT_DAY] [UNIT_DAYS] [UNIT_MONTH] [UNIT_MONTHS] [UNIT_YEAR] [UNIT_YEARS]

        if(timeInMillis<ONE_SEC){          // 0 ms +
            // Zero and negative values land here as well, e.g. -5 gives "-5" with
            // UNIT_MILLISECONDS. Only exactly 1 takes the singular key.
            if(timeInMillis==1){
                return df.format(timeInMillis)+" " + Language.DEFLANG.getString("UNIT_MILLISECOND");    // 1 millisecond
            }else{
                return df.format(timeInMillis)+" " + Language.DEFLANG.getString("UNIT_MILLISECONDS");   // n milliseconds
            }
        }else if(timeInMillis<ONE_MIN){   // 1 sec +
            // The singular test is on the truncated quotient, so 1,999 ms gives "1" with
            // UNIT_SECOND and 2,000 ms gives "2" with UNIT_SECONDS.
            if(timeInMillis/ONE_SEC ==1){
                return df.format(timeInMillis/ONE_SEC)+" "+Language.DEFLANG.getString("UNIT_SECOND");// 1 second
            }else{
                return df.format(timeInMillis/ONE_SEC)+" "+Language.DEFLANG.getString("UNIT_SECONDS");// n seconds
            }
        }else if(timeInMillis<ONE_HOUR){  // 1 min +
            if(timeInMillis/ONE_MIN==1){
                return df.format(timeInMillis/ONE_MIN)+" "+Language.DEFLANG.getString("UNIT_MINUTE");// 1 minute
            }else{
                return df.format(timeInMillis/ONE_MIN)+" "+Language.DEFLANG.getString("UNIT_MINUTES");// n minutes
            }
        }else if(timeInMillis<ONE_DAY){   // 1 h +
            if(timeInMillis/ONE_HOUR==1){
                return df.format(timeInMillis/ONE_HOUR)+" "+Language.DEFLANG.getString("UNIT_HOUR");// 1 hour
            }else{
                return df.format(timeInMillis/ONE_HOUR)+" "+Language.DEFLANG.getString("UNIT_HOURS");// n hours
            }
        }else if(timeInMillis<ONE_MONTH){ // 1 day +         31 days in a month approximately
            // Up to 30 days stays in days; 31 days (2,678,400,000 ms) already reaches ONE_MONTH.
            if(timeInMillis/ONE_DAY==1){
                return df.format(timeInMillis/ONE_DAY)+" "+Language.DEFLANG.getString("UNIT_DAY");// 1 day
            }else{
                return df.format(timeInMillis/ONE_DAY)+" "+Language.DEFLANG.getString("UNIT_DAYS");// n days
            }
        }else if(timeInMillis>=ONE_MONTH && timeInMillis<ONE_YEAR){// 1 month +
            if(timeInMillis/ONE_MONTH==1){
                return df.format(timeInMillis/ONE_MONTH)+" "+Language.DEFLANG.getString("UNIT_MONTH");// 1 month
            }else{
                return df.format(timeInMillis/ONE_MONTH)+" "+Language.DEFLANG.getString("UNIT_MONTHS");// n months
            }
        }else{                            // 1 year +
            // Reached from 365 days on, so eleven 31-day months (341 days) is the largest month
            // count shown.
            if(timeInMillis/ONE_YEAR ==1){
                return df.format(timeInMillis/ONE_YEAR)+" "+Language.DEFLANG.getString("UNIT_YEAR");// 1 year
            }else{
                return df.format(timeInMillis/ONE_YEAR)+" "+Language.DEFLANG.getString("UNIT_YEARS");// n years
            }
        }
    }

    /**
     * Breaks the value into days, months and years as words, then calls itself on the remainder.
     * The first remainder under a day is written as a clock string, and the call on its zero
     * remainder ends the chain.
     */
    public String getAbbreviatedFormattedTime(long timeInMillis, boolean useMS){
        // Zero is the base case of the recursion; it returns an empty string, not a zero clock.
        if(timeInMillis==0){
            return "";
        }
        if(isBad(timeInMillis)){
            return "";
        }
        String cur="";
        long remaining=0;
        
        // The whole sub-day value goes into the clock string and remaining stays 0, so the next
        // call stops.
        if(timeInMillis<ONE_DAY){         // below a day
            // output this time in numbers
            if(useMS){
                cur = ABBREVIATED_TIME_FORMAT.format(new Date(timeInMillis));
            }else{
                cur = ABBREVIATED_TIME_FORMAT_NOMS.format(new Date(timeInMillis));
            }
        }else if(timeInMillis<ONE_MONTH){ // 1 day +         31 days in a month approximately
            if(timeInMillis/ONE_DAY==1){
                cur = df.format(timeInMillis/ONE_DAY)+" "+Language.DEFLANG.getString("UNIT_DAY");// 1 day
            }else{
                cur = df.format(timeInMillis/ONE_DAY)+" "+Language.DEFLANG.getString("UNIT_DAYS");// n days
            }
            // The remainder is under a day, so the next call writes it as a clock.
            remaining = timeInMillis%ONE_DAY;
        }else if(timeInMillis>=ONE_MONTH && timeInMillis<ONE_YEAR){// 1 month +
            if(timeInMillis/ONE_MONTH==1){
                cur = df.format(timeInMillis/ONE_MONTH)+" "+Language.DEFLANG.getString("UNIT_MONTH");// 1 month
            }else{
                cur = df.format(timeInMillis/ONE_MONTH)+" "+Language.DEFLANG.getString("UNIT_MONTHS");// n months
            }
            // The remainder of a 31-day month can still be a day or more, so the next call may
            // take the day branch before reaching the clock.
            remaining = timeInMillis%ONE_MONTH;
        }else{                            // 1 year +
            if(timeInMillis/ONE_YEAR ==1){
                cur = df.format(timeInMillis/ONE_YEAR)+" "+Language.DEFLANG.getString("UNIT_YEAR");// 1 year
            }else{
                cur = df.format(timeInMillis/ONE_YEAR)+" "+Language.DEFLANG.getString("UNIT_YEARS");// n years
            }
            remaining = timeInMillis%ONE_YEAR;
        }
        // Each level joins its part to the recursive result with a space. Example from main:
        // 123,123,123 ms gives "1" with UNIT_DAY, remaining 36,723,123, then "10:12:03" without
        // milliseconds, then the empty base case.
        return cur+" "+getAbbreviatedFormattedTime(remaining, useMS);
    }

    public String getCompleteFormattedTime(long timeInMillis){
        // By default milliseconds are included.
        return getCompleteFormattedTime(timeInMillis, true);
    }

    /**
     * Lists every unit from the largest reached down to milliseconds, each with its own count. It
     * adds one unit per call and recurses on the remainder until that is zero.
     */
    public String getCompleteFormattedTime(long timeInMillis, boolean includeMillis){
        // Zero ends the recursion. A direct zero input therefore gives "" rather than "0
        // milliseconds" as in getFormattedTime.
        if(timeInMillis==0){
            return "";
        }
        if(isBad(timeInMillis)){
            return "";
        }
        if(!includeMillis){
            // Truncates to whole seconds, e.g. 123,123,123 becomes 123,123,000. Every unit is a
            // whole number of seconds, so every later remainder is too. The recursive call below
            // uses the default that includes milliseconds, yet never reaches a nonzero millisecond
            // part.
            timeInMillis = ONE_SEC*(timeInMillis/ONE_SEC);
        }
        String cur = "";
        long remaining=0;
        if(timeInMillis<ONE_SEC){          // 0 ms +
            // This branch leaves remaining at 0, so the recursion stops after milliseconds.
            if(timeInMillis==1){
                cur = df.format(timeInMillis)+" "+Language.DEFLANG.getString("UNIT_MILLISECOND");// 1 millisecond
            }else{
                cur = df.format(timeInMillis)+" "+Language.DEFLANG.getString("UNIT_MILLISECONDS");// n milliseconds
            }
        }else if(timeInMillis<ONE_MIN){   // 1 sec +
            if(timeInMillis/ONE_SEC ==1){
                cur = df.format(timeInMillis/ONE_SEC)+" "+Language.DEFLANG.getString("UNIT_SECOND");// 1 second
            }else{
                cur =  df.format(timeInMillis/ONE_SEC)+" "+Language.DEFLANG.getString("UNIT_SECONDS");// n seconds
            }
            remaining = timeInMillis%ONE_SEC;
        }else if(timeInMillis<ONE_HOUR){  // 1 min +
            if(timeInMillis/ONE_MIN==1){
                cur = df.format(timeInMillis/ONE_MIN)+" "+Language.DEFLANG.getString("UNIT_MINUTE");// 1 minute
            }else{
                cur = df.format(timeInMillis/ONE_MIN)+" "+Language.DEFLANG.getString("UNIT_MINUTES");// n minutes
            }
            remaining = timeInMillis%ONE_MIN;
        }else if(timeInMillis<ONE_DAY){   // 1 h +
            if(timeInMillis/ONE_HOUR==1){
                cur = df.format(timeInMillis/ONE_HOUR)+" "+Language.DEFLANG.getString("UNIT_HOUR");// 1 hour
            }else{
                cur = df.format(timeInMillis/ONE_HOUR)+" "+Language.DEFLANG.getString("UNIT_HOURS");// n hours
            }
            remaining = timeInMillis%ONE_HOUR;
        }else if(timeInMillis<ONE_MONTH){ // 1 day +         31 days in a month approximately
            if(timeInMillis/ONE_DAY==1){
                cur = df.format(timeInMillis/ONE_DAY)+" "+Language.DEFLANG.getString("UNIT_DAY");// 1 day
            }else{
                cur = df.format(timeInMillis/ONE_DAY)+" "+Language.DEFLANG.getString("UNIT_DAYS");// n days
            }
            remaining = timeInMillis%ONE_DAY;
        }else if(timeInMillis>=ONE_MONTH && timeInMillis<ONE_YEAR){// 1 month +
            if(timeInMillis/ONE_MONTH==1){
                cur = df.format(timeInMillis/ONE_MONTH)+" "+Language.DEFLANG.getString("UNIT_MONTH");// 1 month
            }else{
                cur = df.format(timeInMillis/ONE_MONTH)+" "+Language.DEFLANG.getString("UNIT_MONTHS");// n months
            }
            remaining = timeInMillis%ONE_MONTH;
        }else{                            // 1 year +
            if(timeInMillis/ONE_YEAR ==1){
                cur = df.format(timeInMillis/ONE_YEAR)+" "+Language.DEFLANG.getString("UNIT_YEAR");// 1 year
            }else{
                cur = df.format(timeInMillis/ONE_YEAR)+" "+Language.DEFLANG.getString("UNIT_YEARS");// n years
            }
            remaining = timeInMillis%ONE_YEAR;
        }
        // Trace for 123,123,123: 1 day, remaining 36,723,123; 10 hours, remaining 723,123; 12
        // minutes, remaining 3,123; 3 seconds, remaining 123; 123 milliseconds, remaining 0.
        String nextBit = this.getCompleteFormattedTime(remaining);
        // The trim drops the space left when nextBit is empty.
        return (cur+" "+nextBit).trim();
    }

    public static void main(String[] args) throws IOException {
        // The test bundle must be loaded before any Language lookup.
        SafeResourceBundle.loadTestBundle();        

        ElapsedTimeFormatter et = new ElapsedTimeFormatter();

        System.out.println(et.getCompleteFormattedTime(123123123));
        System.out.println(et.getCompleteFormattedTime(123123123, false));
        System.out.println(et.getAbbreviatedFormattedTime(123123123, false));
    }
}
