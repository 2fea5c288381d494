/*
 * Stand-in for an OEM device-control class (android.hardware.ControlDevice) of one terminal model: this
 * machine is no such terminal, so it knows no serial number and answers "unknown".
 */
package android.hardware;

import android.content.Context;

public class ControlDevice {
    public ControlDevice(Context context) {
    }

    public String getUserkey(String key) {
        return "unknown";
    }

    public String getSystemNuber(int index) {
        return "unknown";
    }
}
