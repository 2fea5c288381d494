/*
 * Scan timeout handler: it clears scanning, stops the scan registered with ble, and reports
 * ININ_FAILE only when no connection exists and an initListener is set.
 */
package com.vallerex.local.ble

import android.bluetooth.BluetoothAdapter
import com.vallerex.enums.StatusCode

class ScanTimeoutRunnable(
    private val mBluetoothAdapter: BluetoothAdapter,
    private val ble: Ble2Manager,
) : Runnable {
    override fun run() {
        ble.scanning = false
        mBluetoothAdapter.stopLeScan(ble)
        val listener = ble.initListener
        if(!ble.connected && listener != null)
            listener.onResponse(StatusCode.ININ_FAILE.code, StatusCode.ININ_FAILE.msg)
    }
}
