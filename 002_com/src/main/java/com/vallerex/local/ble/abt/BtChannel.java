package com.vallerex.local.ble.abt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import com.vallerex.local.ble.abt.listener.SiecomChannel;
import java.io.IOException;
import java.util.UUID;

/** The serial-port-profile (SPP) link to a classic-Bluetooth reader. */
public class BtChannel implements SiecomChannel {
    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothDevice device;
    private BluetoothSocket socket;

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    /** Connects (blocking); 0 on success, -1 on failure. */
    @SuppressWarnings("MissingPermission")
    public int initChannel() {
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP);
            socket.connect();
            return 0;
        } catch (Exception e) {
            destroy();
            return -1;
        }
    }

    @Override
    public int available() {
        try {
            return socket == null ? 0 : socket.getInputStream().available();
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        try {
            return socket.getInputStream().read(buffer, offset, length);
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public int write(byte[] data, int timeout) {
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
            return data.length;
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public void reset() {
        try {
            int n = available();
            if (n > 0) {
                socket.getInputStream().skip(n);
            }
        } catch (Exception ignored) {
            // nothing to drop
        }
    }

    @Override
    public void destroy() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
        socket = null;
    }
}
