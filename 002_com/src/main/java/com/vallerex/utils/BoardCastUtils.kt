/*
 * Registers one shared USB receiver on the application context for the permission action and for
 * USB device and accessory attach and detach broadcasts. A volatile flag ensures repeated register
 * calls add nothing and unregistration only follows a registration.
 */
package com.vallerex.utils

import android.content.Context
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import usb.readcard.receiver.UsbPermissionReceiver

object BoardCastUtils {
    const val  ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"
    val usbReceiver = UsbPermissionReceiver()
    @Volatile
    var isRegisterReceiver = false
    fun unRegistUsb(context: Context){
        // Unregistering only when the flag is set keeps unregisterReceiver from throwing for a
        // receiver that was never registered.
        if (isRegisterReceiver) {
            isRegisterReceiver = false
            context.applicationContext.unregisterReceiver(usbReceiver)
        }
    }
    fun registUsbBoard(context: Context){
        when {
            isRegisterReceiver -> return
            else -> isRegisterReceiver = true
        }
        val  filter = IntentFilter().apply {
            addAction(ACTION_USB_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
            addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
        }
        // From API 34, a runtime-registered receiver for non-system broadcasts must state whether
        // it is exported, so RECEIVER_EXPORTED is passed there.
        if (android.os.Build.VERSION.SDK_INT >= 34 ) {
            context.applicationContext.registerReceiver(usbReceiver,filter,Context.RECEIVER_EXPORTED)

        }else{
            context.applicationContext.registerReceiver(usbReceiver,filter)

        }
    }
}
