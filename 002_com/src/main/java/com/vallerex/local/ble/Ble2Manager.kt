package com.vallerex.local.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import com.vallerex.enums.BleDeviceType
import com.vallerex.listener.BleFindCardListener
import com.vallerex.listener.InitListener
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The BLE link to a reader: the LE scan (it is the scan callback), the GATT connection made by
 * connectGatt, one write and one notify characteristic found on the device, and the notified
 * bytes, which readDataSync hands out.
 */
@SuppressLint("MissingPermission")
class Ble2Manager : BluetoothAdapter.LeScanCallback {
    companion object {
        val init: Ble2Manager by lazy(LazyThreadSafetyMode.SYNCHRONIZED, Ble2ManagerFactory)

        /** The kind of reader chosen on the scan page. */
        var mBleDeviceType = BleDeviceType.BLE_UNKNOWN
    }

    var bluetoothGatt: BluetoothGatt? = null
    var writeCharacteristic: BluetoothGattCharacteristic? = null
    @Volatile var scanning = false
    @Volatile var deviceFound = false
    @Volatile var connected = false
    val scannedDevices = mutableListOf<BluetoothDevice>()
    var initListener: InitListener? = null
    var findCardListener: BleFindCardListener? = null
    private val received = LinkedBlockingQueue<ByteArray>()

    override fun onLeScan(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
        if (device != null && scannedDevices.none { it.address == device.address }) scannedDevices.add(device)
    }

    fun isConnect(): Boolean = connected && bluetoothGatt != null

    /** Bytes the reader notified. */
    fun onDataReceived(data: ByteArray) {
        received.offer(data)
    }

    fun resetData() = received.clear()

    @Suppress("DEPRECATION")
    fun sendData(data: ByteArray): Boolean {
        val gatt = bluetoothGatt ?: return false
        val characteristic = writeCharacteristic ?: return false
        characteristic.value = data
        return gatt.writeCharacteristic(characteristic)
    }

    /** What the reader notifies within [timeoutMs], joined until it goes quiet; null on none. */
    fun readDataSync(timeoutMs: Long): ByteArray? {
        val first = received.poll(timeoutMs, TimeUnit.MILLISECONDS) ?: return null
        val out = ByteArrayOutputStream().apply { write(first) }
        while (true) out.write(received.poll(50, TimeUnit.MILLISECONDS) ?: break)
        return out.toByteArray()
    }

    /** One APDU to the card in the reader and its response. */
    fun sendAPDUWithReturn(apdu: ByteArray): ByteArray? {
        resetData()
        return if (sendData(apdu)) readDataSync(1000) else null
    }

    fun disconnect() {
        connected = false
        bluetoothGatt?.disconnect()
        bluetoothGatt?.close()
        bluetoothGatt = null
        writeCharacteristic = null
    }
}
