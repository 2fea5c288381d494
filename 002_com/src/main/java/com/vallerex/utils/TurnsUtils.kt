/*
 * Helpers that convert strings to numbers, parse and format dates, build random strings, mask
 * personal data and compute start-of-period timestamps. Parsing and formatting helpers return a
 * caller-supplied default or the unchanged input instead of throwing. All calendar work uses
 * Calendar.getInstance() in the default time zone. getShowTimeFormat compares a timestamp against
 * the day, yesterday, week and month boundaries, from newest to oldest, to choose a display
 * pattern.
 */
package com.vallerex.utils

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone

/**
 * DESC: 辅助作用类，常用方法的封装
 */
object TurnsUtils {

    //字符串转时间
    fun strToDate(dateTimeStr: String, formatStr: String,defValue: Long =0): Date {
        // A null result or any parse exception yields Date(defValue), so with the default of 0 a
        // bad input becomes the epoch instant.
        val sdf = SimpleDateFormat(formatStr, Locale.CHINESE)
        return try {
            sdf.parse(dateTimeStr)?: Date(defValue)
        } catch (e: Exception) {
            Date(defValue)
        }
    }

    //字符串转int
    fun getInt(str: String,defValue: Int): Int {
        // Any NumberFormatException, including for an empty or blank string, falls back to
        // defValue.
        return try {
            str.toInt()
        } catch (e: Exception) {
            defValue
        }
    }

    //字符串转Long
    fun getLong(str: String,defValue: Int): Long {
        return try {
            str.toLong()
        } catch (e: Exception) {
            defValue.toLong()
        }
    }

    fun getFloat(str: String,defValue: Float): Float {
        return try {
            str.toFloat()
        } catch (e: Exception) {
            defValue
        }
    }

    //字符串转double
    fun getDouble(str: String,defValue: Double): Double {
        return try {
            str.toDouble()
        } catch (e: Exception) {
            defValue
        }
    }

    //获取当前的年份
    fun getSysYear(): Int {
        val calendar = Calendar.getInstance()
        // The year is read straight from the calendar, so getInt never fails here and the 2023
        // fallback is never returned.
        val y = calendar[Calendar.YEAR]
        return getInt(y.toString(), 2023)
    }

    //时间转为字符串
    fun convertToString(date: Date, outFormat: String): String {
        val formatter = SimpleDateFormat(outFormat, Locale.CHINESE)
        return formatter.format(date)
    }

    /**
     * @param length 生成字符串长度
     */
    fun generateRandomAlphaNumericString(length: Int): String {
        val source = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
        val random = Random()
        // Each of the length characters is drawn independently from the 62-symbol set; a length of
        // 0 or less makes an empty range and returns an empty string.
        return (1..length)
            .map { source[random.nextInt(source.length)] }
            .joinToString("")
    }

    /**
     * 生成大写HEX字符串
     */
    fun randomHexString(length: Int): String {
        val source = "0123456789ABCDEF"
        val random = Random()
        return (1..length)
            .map { source[random.nextInt(source.length)] }
            .joinToString("")
    }

    fun randomDeviceSn(): String {
        // The result is always 12 characters: the "FF" prefix plus 10 uppercase hex digits.
        return "FF" + randomHexString(10)
    }

    /**
     * month 后的月
     */
    fun nextMonth(month: Int): Date {
        val calendar = Calendar.getInstance()
        // A negative month moves backwards; the time of day stays the current one.
        calendar.add(Calendar.MONTH, month)
        return calendar.getTime()
    }

    fun getWeek(date: Date): Int {
        val calendar = Calendar.getInstance()
        calendar.setFirstDayOfWeek(Calendar.MONDAY) //将每周第一天设为星期一，默认是星期天
        calendar.set(Calendar.DAY_OF_WEEK, 2)
        // With Monday as the first day and 7 minimal days, week 1 is the first full
        // Monday-to-Sunday week, so January days before the first Monday count as the last week of
        // the previous year.
        calendar.setMinimalDaysInFirstWeek(7) //一年的第一周最少需要7天
        calendar.time = date
        return calendar.get(Calendar.WEEK_OF_YEAR)
    }

    fun keepTwoDecimalPlaces(value: String): String {
        return try {
            val dv = value.toDouble()
            // "#0.00" always prints two decimals and at least one integer digit, so "3.14159"
            // becomes "3.14" and "5" becomes "5.00"; a string that does not parse as a number is
            // returned unchanged.
            val df = DecimalFormat("#0.00")
            df.format(dv)
        } catch (e: Exception) {
            value
        }
    }

    fun keepTwoDecimalPlaces(value: Double): String {
        return try {
            val df = DecimalFormat("#0.00")
            df.format(value)
        } catch (e: Exception) {
            value.toString()
        }
    }

    fun keepTwoDecimalPlaces(value: Long): String {
        return try {
            val df = DecimalFormat("#0.00")
            df.format(value)
        } catch (e: Exception) {
            value.toString()
        }
    }

    fun todayStartTimestamp(): Long {
        val c = Calendar.getInstance()
        c.timeInMillis = System.currentTimeMillis()
        c.timeZone = TimeZone.getDefault()
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    fun yesterdayStartTimestamp(): Long {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an Int before being subtracted from
        // the Long.
        return todayStartTimestamp() - 24 * 60 * 60 * 1000
    }

    fun monthMaxDayNum(year: Int, month: Int): Int { //m月
        val cal: Calendar = Calendar.getInstance()
        cal.set(Calendar.DAY_OF_MONTH, 1)
        cal.set(Calendar.YEAR, year)
        // The month argument is 1-based while Calendar.MONTH is 0-based, so month 2 of a leap year
        // gives 29.
        cal.set(Calendar.MONTH, month - 1)
        return cal.getActualMaximum(Calendar.DATE)
    }

    fun weekStartTimestamp(): Long {
        val c = Calendar.getInstance()
        c.timeInMillis = System.currentTimeMillis()
        c.timeZone = TimeZone.getDefault()
        // DAY_OF_WEEK 2 is Calendar.MONDAY; the calendar moves to the Monday of its current week,
        // then the time is cleared to midnight.
        c.firstDayOfWeek = Calendar.MONDAY
        c.set(Calendar.DAY_OF_WEEK, 2)
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    fun monthStartTimestamp(): Long {
        val c = Calendar.getInstance()
        c.timeInMillis = System.currentTimeMillis()
        c.timeZone = TimeZone.getDefault()
        // Adding 0 months leaves the date unchanged; the next line moves it to day 1 of the
        // current month.
        c.add(Calendar.MONTH, 0)
        c.set(Calendar.DAY_OF_MONTH, 1)
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    fun getPhoneShort(phone: String): String {
        var phone = phone
        // Only 11-character values are masked; indices 3 to 6 become four asterisks.
        if (phone.length == 11) phone = phone.replaceRange(3, 7, "****")
        return phone
    }

    fun getUserNameShort(name: String): String {
        var name = name
        if (name.length > 1) {
            // For a 4-character name, showNum is 2 and hidNum is 2; the loop runs for i = 0, 1 and
            // 2, so the result is the first two characters followed by three asterisks. Names of
            // length 0 or 1 are returned as they are.
            val showNum = name.length / 2
            val buffer = StringBuffer()
            buffer.append(name.subSequence(0, showNum))
            val hidNum = name.length - showNum
            var i = 0
            while (i <= hidNum) {
                buffer.append("*")
                i++
            }
            name = buffer.toString()
        }
        return name
    }

    //隐藏身份证号中间的位数
    fun getIDCardShort(idCard: String): String {
        var idCard = idCard
        // An 18-character value has indices 6 to 13 replaced by eight asterisks; other values
        // longer than 10 characters have indices 5 to 9 replaced by five asterisks.
        if (idCard.length == 18) idCard = idCard.replaceRange(6, 14, "********")
        else if (idCard.length > 10) idCard = idCard.replaceRange(5, 10, "*****")
        return idCard
    }

    fun getShowTimeFormat(timestamp: Long): String {
        // The checks run from the latest boundary to the earliest, so each timestamp gets the
        // pattern of the most recent period it falls in. Today's times use "a hh:mm", a 12-hour
        // clock with an AM/PM marker.
        return if (timestamp >= todayStartTimestamp()) {
            convertToString(Date(timestamp), "a hh:mm")
        } else if (timestamp >= yesterdayStartTimestamp()) {
            convertToString(Date(timestamp), "昨天 HH:mm")
        } else if (timestamp >= weekStartTimestamp()) {
            convertToString(Date(timestamp), "EEE HH:mm")
        } else if (timestamp >= monthStartTimestamp()) {
            convertToString(Date(timestamp), "MM月dd日 HH:mm")
        } else {
            convertToString(Date(timestamp), "yyyy年MM月dd日 HH:mm")
        }
    }
}
