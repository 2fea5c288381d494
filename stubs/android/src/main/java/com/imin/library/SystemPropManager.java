/*
 * Stand-in for the iMin terminal library's system-property reader (com.imin.library.SystemPropManager):
 * the serial number from the system property ro.serialno, empty where there is none.
 */
package com.imin.library;

public class SystemPropManager {
    public static String getSn() {
        return System.getProperty("ro.serialno", "");
    }
}
