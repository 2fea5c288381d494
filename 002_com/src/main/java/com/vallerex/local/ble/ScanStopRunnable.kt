/*
 * Scan stop handler: unlike the timeout path it reports no failure, and it sets deviceFound before
 * the callback reads ble.scannedDevices.
 */
package com.vallerex.local.ble

import android.bluetooth.BluetoothAdapter

class ScanStopRunnable(
    private val mBluetoothAdapter: BluetoothAdapter,
    private val ble: Ble2Manager,
    private val callback: (Any?) -> Unit
) : Runnable {
    override fun run() {
        // stops the scan and hands the scanned devices to the callback
        ble.scanning = false
        ble.deviceFound = true
        mBluetoothAdapter.stopLeScan(ble)
        callback(ble.scannedDevices)
    }
}
