/*
 * Stand-in for the serial-port vendor library's port finder (android_serialport_api.CSHTSerialPortFinder):
 * lists the tty device paths of this machine.
 */
package android_serialport_api;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CSHTSerialPortFinder {
    public String[] getAllDevicesPath() {
        List<String> out = new ArrayList<>();
        File[] files = new File("/dev").listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().startsWith("tty")) {
                    out.add(f.getAbsolutePath());
                }
            }
        }
        return out.toArray(new String[0]);
    }
}
