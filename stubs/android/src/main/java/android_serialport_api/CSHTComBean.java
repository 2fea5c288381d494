/*
 * Stand-in for the serial-port vendor library's received-data bean (android_serialport_api.CSHTComBean):
 * the bytes one read returned, the port name and the time.
 */
package android_serialport_api;

public class CSHTComBean {
    public byte[] bRec;
    public String sComPort;
    public String sRecTime;

    public CSHTComBean(String port, byte[] buffer, int size) {
        sComPort = port;
        bRec = java.util.Arrays.copyOf(buffer, size);
        sRecTime = String.valueOf(System.currentTimeMillis());
    }
}
