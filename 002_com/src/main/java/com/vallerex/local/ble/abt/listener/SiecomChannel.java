package com.vallerex.local.ble.abt.listener;

/** A byte channel to a reader: what can be read now, read, timed write, reset and close. */
public interface SiecomChannel {
    int available();

    int read(byte[] buffer, int offset, int length) throws java.io.IOException;

    int write(byte[] data, int timeout);

    void reset();

    void destroy();
}
