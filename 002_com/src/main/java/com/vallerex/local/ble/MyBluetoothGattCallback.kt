package com.vallerex.local.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.util.UUID

/**
 * Follows one GATT connection of [Ble2Manager]: discovers the services, takes the first
 * writable and the first notifying characteristic, enables the notifications, and reports
 * (connected, message) to [callback]; notified bytes go to Ble2Manager.
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION")
class MyBluetoothGattCallback(
    private val device: BluetoothDevice,
    private val context: Context,
    private val reconnect: Boolean,
    private val notify: Boolean,
    private val callback: (Any?, Any?) -> Unit,
) : BluetoothGattCallback() {
    private val ble = Ble2Manager.init

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            ble.bluetoothGatt = gatt
            gatt.discoverServices()
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            ble.connected = false
            callback(false, "连接断开")
            if (reconnect) gatt.connect()
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        val all = gatt.services.flatMap { it.characteristics }
        val write = all.firstOrNull {
            it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
        }
        val notifying = all.firstOrNull { it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 }
        if (write == null || notifying == null) {
            callback(false, "未找到读卡服务")
            return
        }
        ble.writeCharacteristic = write
        gatt.setCharacteristicNotification(notifying, true)
        notifying.getDescriptor(CCC)?.let {
            it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(it)
        }
        ble.connected = true
        callback(true, device.address)
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        characteristic.value?.let { ble.onDataReceived(it) }
    }

    companion object {
        private val CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
