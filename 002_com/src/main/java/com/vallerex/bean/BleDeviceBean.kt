/*
 * Bundles a Bluetooth device's name, address and rssi with its BleDeviceType and BluetoothDevice
 * object.
 */
package com.vallerex.bean

import android.bluetooth.BluetoothDevice
import com.vallerex.enums.BleDeviceType
import java.io.Serializable

/**
 * Only device lacks a default, so every instance must supply it; type falls back to DK309.
 */
data class BleDeviceBean constructor(
    var name: String = "",
    var address: String = "",
    var rssi: Int = 0,
    var type: BleDeviceType = BleDeviceType.DK309,
    var device: BluetoothDevice
) : Serializable {
}
