package com.vallerex.local.ble.abt.listener;

/** Connection state of a classic-Bluetooth reader, as ChannelInstance reports it. */
public interface DeviceConStatusListen {
    void connecting();

    void connected();

    void onDisconnect();
}
