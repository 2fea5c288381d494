/*
 * Stand-in for the OAID library (com.github.gzuliyujiang.oaid.DeviceID): no phone-maker advertising-ID
 * service runs here, so OAID is not supported.
 */
package com.github.gzuliyujiang.oaid;

import android.content.Context;

public class DeviceID {
    public static boolean supportedOAID(Context context) {
        return false;
    }
}
