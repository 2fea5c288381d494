/*
 * Suspending Ble2Manager extension that opens a GATT connection on the IO dispatcher after a 500
 * ms pause and stores it in bluetoothGatt, with events routed through a new
 * MyBluetoothGattCallback.
 */
package com.vallerex.local.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 扩展函数，连接GATT的功能
 */
suspend fun Ble2Manager.connectGatt(device: BluetoothDevice, context: Context, reconnect:Boolean, notify:Boolean, callback: (Any?, Any?) -> Unit){
    withContext(Dispatchers.IO){
        delay(500)
        // On API 23 and above the LE transport is requested explicitly, because older versions
        // lack that overload.
        bluetoothGatt = if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            device.connectGatt(context,false,MyBluetoothGattCallback(device,context,reconnect,notify, callback),
                BluetoothDevice.TRANSPORT_LE)
        else
            device.connectGatt(context,false,MyBluetoothGattCallback(device,context,reconnect,notify, callback))
    }
}
