/*
 * Routes USB broadcasts to reader drivers, choosing the driver by vendor and product ID. A
 * permission result opens a channel on the matching driver's singleton. If that broadcast carries
 * no device, the driver is picked by the ordinal of Constant.READCARD_TYPE. An attach event starts
 * that driver's device search one second later in a GlobalScope coroutine. A detach event clears
 * Constant.OPEN_USB, then stops and releases the shared adapter in ContextHolder. The same five ID
 * pairs recur in all three branches, so adding a reader means editing each of them.
 */
package usb.readcard.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import app.card.ContextHolder
import app.passport.callback2.UsbSamReader
import com.vallerex.constants.Constant
import com.vallerex.local.sam.usb.SamUsbDevice
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.local.usb_dk.UsbHidDevicedk
import com.vallerex.local.usb_xzkj.UsbHidDeviceXZKJ
import com.vallerex.utils.LogUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UsbPermissionReceiver : BroadcastReceiver() {
    /**
     * Matched by value against the incoming action; a permission broadcast with any other action
     * string falls through and is ignored.
     */
    val permissionAction = "com.android.example.USB_PERMISSION"
    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            permissionAction -> {
                if (context == null)
                    return
                // Null when the intent has no device extra; the log then prints null for both IDs.
                val usbDevice = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                LogUtils.i(
                    "readcard",
                    "获得了usb使用权限,VID:" + usbDevice?.vendorId + "，PID:" + usbDevice?.productId
                )
                if (usbDevice != null) {
                    // A device with an unlisted ID pair gets no channel.
                    if (usbDevice.vendorId == Constant.USB_VID && usbDevice.productId == Constant.USB_PID) {
                        UsbHidDevice.instance.getChannle(context, usbDevice)
                    } else if (usbDevice.vendorId == Constant.USB_XZKJ_VID && usbDevice.productId == Constant.USB_XZKJ_PID)
                    {
                        UsbHidDeviceXZKJ.getInstance().getChannle(context, usbDevice)
                    } else if (usbDevice.vendorId == Constant.USB_DK_VID && usbDevice.productId == Constant.USB_DK_PID)
                    {
                        UsbHidDevicedk.instance.getChannle(context, usbDevice)
                    } else if (usbDevice.vendorId == Constant.SAM_USB_VID && usbDevice.productId == Constant.SAM_USB_PID) {
                        SamUsbDevice.init.getChannle(context, usbDevice)
                    } else if (usbDevice.vendorId == Constant.SAM_USB_VID_2 && usbDevice.productId == Constant.SAM_USB_PID_2)
                    {
                        // Unlike the other drivers, this one opens through openChannel rather than
                        // getChannle.
                        val usbSamReader = UsbSamReader.instance
                        usbSamReader.openChannel(context, usbDevice)

                    }
                } else {
                    // 未携带设备时，按当前读卡器类型（枚举序号）获取通道
                    when (Constant.READCARD_TYPE.ordinal) {
                        // Any ordinal not listed here falls through with no action.
                        0 -> {
                            UsbHidDevice.instance.getChannle(context)
                        }
                        // Three reader types share the SAM driver, which here looks up the device
                        // itself because none was received.
                        4, 19, 24 -> {
                            SamUsbDevice.init.getUsbDevice(context)
                        }
                        7 -> {
                            UsbHidDeviceXZKJ.getInstance().getChannle(context)
                        }
                        10 -> {
                            UsbHidDevicedk.instance.getChannle(context)
                        }
                        // For this type the fallback only issues a fresh permission request, so
                        // the channel is opened only when a later broadcast reaches the device
                        // branch above.
                        26 -> {
                            val usbSamReader = UsbSamReader.instance
                            usbSamReader.requestPermission(context)
                        }
                    }
                }
            }
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                LogUtils.i(
                    "readcard",
                    "usb设备插入:VID:" + device?.vendorId + " PID:" + device?.productId
                )
                // Checked after logging, so an attach with a null context is still logged but not
                // acted on.
                if (context == null)
                    return
                if (device != null && device.vendorId == Constant.USB_VID && device.productId == Constant.USB_PID) {
                    // launch without a dispatcher runs on Dispatchers.Default, so findDevice runs
                    // off the main thread after onReceive has returned. The coroutine is tied to
                    // no lifecycle and is not cancelled if the receiver goes away.
                    GlobalScope.launch {
                        // The search begins one second after the broadcast; every attach branch
                        // uses this same delay.
                        delay(1000)
                        UsbHidDevice.instance.findDevice(context)
                    }
                } else if (device != null && device.vendorId == Constant.USB_XZKJ_VID && device.productId == Constant.USB_XZKJ_PID) {
                    GlobalScope.launch {

                        delay(1000)
                        UsbHidDeviceXZKJ.getInstance().findDevice(context)
                    }

                } else if (device != null && device.vendorId == Constant.USB_DK_VID && device.productId == Constant.USB_DK_PID)
                {
                    GlobalScope.launch {

                        delay(1000)
                        UsbHidDevicedk.instance.findDevice(context)
                    }
                } else if (device != null && device.vendorId == Constant.SAM_USB_VID && device.productId == Constant.SAM_USB_PID) {
                    GlobalScope.launch {

                        delay(1000)
                        SamUsbDevice.init.findDevice(context)
                    }
                } else if (device != null && device.vendorId == Constant.SAM_USB_VID_2 && device.productId == Constant.SAM_USB_PID_2)
                {
                    GlobalScope.launch {

                        delay(1000)
                        val usbSamReader = UsbSamReader.instance
                        usbSamReader.findDevice(context)
                    }
                }
            }
            UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                LogUtils.i(
                    "readcard",
                    "usb设备拔出:VID:" + device?.vendorId + " PID:" + device?.productId
                )
                if (context == null)
                    return
                // Only the five known ID pairs reset state; detaching any other USB device leaves
                // OPEN_USB and the adapter untouched.
                when {
                    device != null && device.vendorId == Constant.USB_VID && device.productId == Constant.USB_PID -> {
                        // The flag is cleared before the adapter calls, which are skipped when
                        // ContextHolder.cardReader is null, so OPEN_USB is reset even with no
                        // adapter.
                        Constant.OPEN_USB = false
                        // Reading is stopped before release, and every detach branch repeats these
                        // three steps in this order.
                        ContextHolder.cardReader?.readCardStop()
                        ContextHolder.cardReader?.readCardReleaseDestory()
                    }
                    device != null && device.vendorId == Constant.USB_XZKJ_VID && device.productId == Constant.USB_XZKJ_PID -> {
                        Constant.OPEN_USB = false
                        ContextHolder.cardReader?.readCardStop()
                        ContextHolder.cardReader?.readCardReleaseDestory()
                    }
                    device != null && device.vendorId == Constant.SAM_USB_VID && device.productId == Constant.SAM_USB_PID -> {
                        Constant.OPEN_USB = false
                        ContextHolder.cardReader?.readCardStop()
                        ContextHolder.cardReader?.readCardReleaseDestory()
                    }
                    device != null && device.vendorId == Constant.SAM_USB_VID_2 && device.productId == Constant.SAM_USB_PID_2 -> {
                        Constant.OPEN_USB = false
                        ContextHolder.cardReader?.readCardStop()
                        ContextHolder.cardReader?.readCardReleaseDestory()
                    }
                    device != null && device.vendorId == Constant.USB_DK_VID && device.productId == Constant.USB_DK_PID -> {
                        Constant.OPEN_USB = false
                        ContextHolder.cardReader?.readCardStop()
                        ContextHolder.cardReader?.readCardReleaseDestory()
                    }
                }
            }
        }
    }

}
