/*
 * Stand-in for the serial-port vendor library's helper (android_serialport_api.CSHTSerialHelper): opens a
 * tty device path raw at the set baud rate (through stty), sends bytes, and hands each chunk read to
 * onDataReceived from a reading thread.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class CSHTSerialHelper {
    private String port = "/dev/ttyS1";
    private int baudRate = 9600;
    private FileInputStream input;
    private FileOutputStream output;

    protected abstract void onDataReceived(CSHTComBean comBean);

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public void setBaudRate(String baudRate) {
        this.baudRate = Integer.parseInt(baudRate.trim());
    }

    public boolean isOpen() {
        return input != null;
    }

    /** Opens the port; throws when the device can't be opened. */
    public void open2() throws IOException, InterruptedException {
        close();
        new ProcessBuilder("stty", "-F", port, "raw", "-echo", String.valueOf(baudRate))
                .redirectErrorStream(true).start().waitFor();
        output = new FileOutputStream(new File(port));
        final FileInputStream in = new FileInputStream(new File(port));
        input = in;
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                while (input == in) {
                    int n = in.read(buf);
                    if (n < 0) {
                        break;
                    }
                    if (n > 0) {
                        onDataReceived(new CSHTComBean(port, buf, n));
                    }
                }
            } catch (IOException ignored) {
                // port closed
            }
        }, "CSHTSerialHelper");
        reader.setDaemon(true);
        reader.start();
    }

    /** Writes data; the count written, or -1 when the port is closed or the write fails. */
    public int send(byte[] data) {
        try {
            if (output == null) {
                return -1;
            }
            output.write(data);
            output.flush();
            return data.length;
        } catch (IOException e) {
            return -1;
        }
    }

    public void close() {
        FileInputStream in = input;
        input = null;
        try {
            if (in != null) {
                in.close();
            }
            if (output != null) {
                output.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
        output = null;
    }
}
