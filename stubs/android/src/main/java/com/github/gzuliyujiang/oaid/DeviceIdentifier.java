/*
 * Stand-in for the OAID library (com.github.gzuliyujiang.oaid.DeviceIdentifier): no advertising ID and
 * no IMEI can be had here, so both are empty.
 */
package com.github.gzuliyujiang.oaid;

import android.content.Context;

public class DeviceIdentifier {
    public static String getOAID(Context context) {
        return "";
    }

    public static String getIMEI(Context context) {
        return "";
    }
}
