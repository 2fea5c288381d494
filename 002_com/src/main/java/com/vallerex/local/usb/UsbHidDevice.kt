/*
 * Drives a USB HID card reader through one shared instance, using interrupt endpoints. initDevice
 * or findDevice finds the reader by fixed vendor and product ids. getUsbDevice asks for permission
 * when it is missing, getChannle opens the connection, claims the HID interface and picks the
 * endpoints, and startDeviceInit then reads the firmware version and serial number in a coroutine
 * and reports the result to the InitListener. All read and write helpers share usbConnection,
 * inEndpoint and outEndpoint, so they only work once that chain has finished. Constant.OPEN_USB
 * becomes true only after initialisation succeeds.
 */
package com.vallerex.local.usb

import android.annotation.TargetApi
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils

import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.TurnsUtils

import app.card.ContextHolder

import java.io.ByteArrayOutputStream

import kotlin.LazyThreadSafetyMode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the state of one open reader. Callers go through instance, so every helper uses the same
 * connection and the same endpoints.
 */
class UsbHidDevice {

    /**
     * Set by hasDevice and findDevice. getChannle opens the device through this field, so one of
     * those two must have run first.
     */
    private var usbManager: UsbManager? = null
    /**
     * Stays null until getChannle opens the device. Every transfer helper uses a safe call on it,
     * so with no connection a transfer yields null instead of -1.
     */
    var usbConnection: UsbDeviceConnection? = null

    /**
     * Chosen by findDevice or passed to getChannle. It is volatile because the permission flow and
     * the initialisation coroutine can touch it from other threads.
     */
    @Volatile
    private var usbDevice: UsbDevice? = null
    /**
     * After getChannle's loop this holds the matching HID interface. If no interface matched, it
     * holds the last interface looked at, and getInterfaceFlag tells the two cases apart.
     */
    private var usbInterface: UsbInterface? = null

    /**
     * Filled only while it is still null. An endpoint chosen in an earlier getChannle call is
     * therefore kept.
     */
    private var inEndpoint: UsbEndpoint? = null
    private var outEndpoint: UsbEndpoint? = null

    private var initListener: InitListener? = null
    private var appId = ""

    /**
     * Used as the action of the PendingIntent in getUsbDevice. The system sends the permission
     * result as a broadcast with this action.
     */
    private val ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"
    /**
     * startDeviceInit reads this with !!, so it must be set before that coroutine runs.
     * initDevice, findDevice and getChannle all set it.
     */
    private var appContext: Context? = null

    /**
     * Re-entry guard for getChannle. The finally block always clears it, and it is also cleared
     * early before the recursive findDevice call.
     */
    @Volatile
    private var isGettingChannel = false

    /**
     * Set while getChannle searches again after openDevice failed, so that search is made once.
     */
    @Volatile
    private var isReopening = false

    companion object {
        /**
         * Created lazily under a lock, so all threads get the same object and the same connection
         * state.
         */
        val instance: UsbHidDevice by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { UsbHidDevice() }
    }

    /**
     * Stores the app id and the listener before the search starts, because both are used later by
     * the asynchronous callbacks and by startDeviceInit.
     */
    fun initDevice(
        context: Context,
        appid: String,
        initListener: InitListener?
    ) {
        appContext = context.applicationContext
        appId = appid
        this.initListener = initListener
        BoardCastUtils.registUsbBoard(context)
        findDevice(context)
    }

    /**
     * 检查usb是否存在
     */
    fun hasDevice(context: Context, vendorId: Int, productId: Int): Boolean {
        // Any exception, including a failed cast of the system service, makes the method return
        // false. As a side effect it overwrites usbManager.
        try {
            usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            if (null == usbManager) {
                LogUtils.e("readcard", "no usb service.....")
                return false
            }

            val devices = usbManager!!.deviceList
            if (null == devices) {
                LogUtils.e("readcard", "devices == null")
                return false
            }

            // Returns on the first device whose ids both match. An empty device list gives false.
            for (device in devices.values) {
                LogUtils.i("readcard", "vendorId: " + device.vendorId + ", productId: " + device.productId)
                if (device.vendorId == vendorId && device.productId == productId) {
                    return true
                }
            }
            return false
        } catch (e: Exception) {
            return false
        }
    }


    /**
     * 寻找读卡设备
     */
    fun findDevice(context: Context) {
        // OPEN_USB is cleared first, so the reader counts as closed until a later startDeviceInit
        // succeeds.
        try {
            appContext = context.applicationContext
            Constant.OPEN_USB = false
            LogUtils.i("readcard", "findDevice 1")
            usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            if (null == usbManager) {
                initListener?.onResponse(StatusCode.USB_NOSERVICE_CODE.code)
                LogUtils.e("readcard", "no usb service.....")
                return
            }

            val devices = usbManager!!.deviceList
            if (null == devices) {
                initListener?.onResponse(StatusCode.USB_NODEVICE_CODE.code)
                LogUtils.e("readcard", "devices == null")
                return
            }

            // Only the first device with these exact ids is used, and any others are skipped. Each
            // outcome reports exactly one status code: no service, no device list, no matching
            // reader, or an exception.
            for (device in devices.values) {
                LogUtils.i("readcard", "vendorId: " + device.vendorId + ", productId: " + device.productId)
                if (device.vendorId != Constant.USB_VID || device.productId != Constant.USB_PID) {
                    continue
                }

                usbDevice = device
                getUsbDevice(context)
                return
            }

            initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
            LogUtils.i("readcard", "没有读卡设备")
        } catch (e: Exception) {
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取设备异常" + e.message)
        }
    }

    /**
     * 获取设备，并判断是否有权限
     */
    fun getUsbDevice(context: Context) {
        // If usbManager is null, the permission check is skipped and getChannle runs directly.
        if (usbManager != null && !usbManager!!.hasPermission(usbDevice)) {
            LogUtils.e("readcard", "没有USB使用权限，申请使用权限 -----> ")
            // From API 31 on, a PendingIntent must declare whether it is mutable, so
            // FLAG_MUTABLE is passed there, letting the system add the device and grant extras.
            // Older versions pass 0.
            val usbPermissionIntent = if (Build.VERSION.SDK_INT >= 31) {
                PendingIntent.getBroadcast(
                    context, 0, Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
                    PendingIntent.FLAG_MUTABLE
                )
            } else {
                PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent(ACTION_USB_PERMISSION),
                    0
                )
            }

            // Returns without calling getChannle. Opening the device continues only when something
            // calls getChannle after the permission broadcast.
            usbManager?.requestPermission(usbDevice, usbPermissionIntent)
            return
        }
        getChannle(context)
    }

    /**
     * 获取读卡数据流
     */
    @Synchronized
    fun getChannle(context: Context, usbdevice: UsbDevice? = null) {
        // Becomes true only if an interface of class USB_CLASS_HID is found.
        var getInterfaceFlag = false
        try {
            appContext = context.applicationContext
            LogUtils.i("readcard", "getChannle----------->isGetChannleing:$isGettingChannel")
            // A second caller returns at once while a first call is running. This lets the
            // re-entry from findDevice go through only because the guard is cleared just before
            // that call.
            if (isGettingChannel) {
                return
            }

            LogUtils.i("readcard", "getChannle----------->")
            // A device passed in replaces the stored one. When none is passed, the device chosen
            // by findDevice is used.
            if (null != usbdevice) {
                usbDevice = usbdevice
            }

            if (usbDevice == null) {
                initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                LogUtils.i("readcard", "getChannle----------->mUsbDevice == null")
                return
            }

            isGettingChannel = true
            //循环遍历设备的所有接口，查找符合 HID 设备的接口。如果找到符合条件的 HID 接口，表示成功找到了 HID USB 设备的接口。
            val intf = usbDevice
            if (intf != null) {
                for (i in 0 until intf.interfaceCount) {
                    usbInterface = intf.getInterface(i)
                    //获取 HID 设备的接口抽象类
                    if (usbInterface?.interfaceClass == UsbConstants.USB_CLASS_HID) {
                        getInterfaceFlag = true
                        break
                    }
                }

                if (getInterfaceFlag && null != usbInterface) {

                    // If the device cannot be opened, the interface is released, the guard is
                    // cleared and the whole search restarts through findDevice. That call can come
                    // back here, and because the method is @Synchronized and the lock is
                    // reentrant, the same thread can enter again.
                    usbConnection?.close()
                    usbConnection = usbManager?.openDevice(usbDevice)
                    if (null == usbConnection) {
                        isGettingChannel = false
                        initListener?.onResponse(StatusCode.USB_NODEVICE_CODE.code)
                        LogUtils.e("readcard", "getChannle----------->openDevice USB设备失败")
                        restartUsb()
                        closeUsb()
                        LogUtils.e("readcard", "getChannle----------->主动释放USB,重新寻找设备")
                        if (!isReopening) {
                            isReopening = true
                            try {
                                findDevice(context)
                            } finally {
                                isReopening = false
                            }
                        }
                        return
                    }

                    //安卓系统版本高于等于5.0
                    if (Build.VERSION.SDK_INT >= 21) {
                        // setInterface needs API 21. The result is only logged and does not stop
                        // the setup.
                        val r = usbConnection!!.setInterface(usbInterface)
                        LogUtils.e("readcard", "getChannle----------->setInterface $r")
                    }

                    // 尝试独占访问 USB 设备的接口，并防止其他程序同时使用该接口。这通常在需要对设备进行排他性访问时使用，以避免数据冲突或确保数据传输的顺序性。
                    if (usbConnection!!.claimInterface(usbInterface, true)) {
                        //循环遍历 HID 设备接口下的所有 USB 端点，找到输入端点（用于从设备读取数据）和输出端点（用于向设备发送数据）。
                        for (i in 0 until usbInterface!!.endpointCount) {
                            val endpoint = usbInterface!!.getEndpoint(i)
                            val direction = endpoint.direction
                            val type = endpoint.type

                            // Only interrupt-type endpoints are accepted. The first IN and the
                            // first OUT endpoint found are kept, and bulk endpoints are ignored.
                            if (null == inEndpoint && direction == UsbConstants.USB_DIR_IN && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                inEndpoint = endpoint
                                // 获取输入端点
                            }

                            if (null == outEndpoint && direction == UsbConstants.USB_DIR_OUT && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                outEndpoint = endpoint
                                // 获取输出端点
                            }
                        }

                        // startDeviceInit checks that both endpoints exist. Claiming the interface
                        // alone is not enough for success.
                        startDeviceInit()
                    } else {
                        initListener?.onResponse(StatusCode.USB_NOINTERFACE_CODE.code)
                        LogUtils.e("readcard", "没有找到 USB 设备接口")
                    }
                } else {
                    initListener?.onResponse(StatusCode.USB_NODEVICE_CODE.code)
                    LogUtils.e("readcard", "getChannle----------->没有找到 HID USB 设备")
                }
            }
        } catch (e: Exception) {
            // Any exception reports USB_SYSYTEMREEOE_CODE. The finally block still clears the
            // guard, so a later call can try again.
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取数据流异常" + e.message)
        } finally {
            isGettingChannel = false
            LogUtils.i("readcard", "getChannle-----------> End")
        }
    }

    /**
     * Pads the command with zeros to a full 64-byte report. bytes must be at most 64 long, or
     * arraycopy throws. Returns null only when the transfer returns -1. With no connection, it
     * still returns the padded buffer.
     */
    fun usbWriteMsg(bytes: ByteArray): ByteArray? {
        val cByte = ByteArray(64)
        System.arraycopy(bytes, 0, cByte, 0, bytes.size)

        val r = usbConnection?.bulkTransfer(outEndpoint, cByte, 64, 400)
        if (null != r && r == -1) {
            LogUtils.i("readcard", "usb写入数据异常")
            return null
        }
        return cByte
    }


    /**
     * 写入数据，默认写入长度为bytes.size
     */
    fun usbWriteMsg(bytes: ByteArray, length: Int = bytes.size): ByteArray? {
        // Sends the array as it is, with no padding. length must not exceed bytes.size, and the
        // default overload sends all of it.
        val r = usbConnection?.bulkTransfer(outEndpoint, bytes, length, 400)
        if (null != r && r == -1) {
            LogUtils.i("readcard", "usb写入数据异常")
            return null
        }
        return bytes
    }

    /**
     * 发送APDU指令，无回复
     */
    fun sendAPDU(bytes: ByteArray): ByteArray? {
        // Builds the frame 0x52, then the length in big-endian hex bytes, then the APDU. For
        // example, a 5-byte APDU gives "5", padded to "05", so the frame is 0x52 0x05 plus 5
        // bytes. A 300-byte APDU gives "12c", padded to "012c", so the length bytes are 0x01 0x2C.
        var cByte = byteArrayOf(0x52)

        val apduLen = bytes.size
        var hexValue = Integer.toHexString(apduLen)

        var lenBytes: ByteArray
        if (apduLen < 256) {
            if (hexValue.length < 2) {
                hexValue = "0$hexValue"
            }
            lenBytes = BytesUtils.hexStringToBytes(hexValue)
        } else {
            if (hexValue.length < 4) {
                hexValue = "0$hexValue"
            }
            lenBytes = BytesUtils.hexStringToBytes(hexValue)
        }


        cByte += lenBytes
        cByte += bytes

        // The whole frame is sent in one transfer, with no 64-byte padding. Returns null only on
        // -1, and otherwise returns the frame.
        val r = usbConnection?.bulkTransfer(outEndpoint, cByte, cByte.size, 400)
        if (null != r && r == -1) {
            LogUtils.i("readcard", "usb写入APDU数据异常")
            return null
        }
        return cByte
    }

    /**
     * 读取APDU数据
     *      timeOut: 超时时间
     *      isDelStatusCode: 是否删除末尾状态码90 00
     *      headerBytes: 判断头的数组
     */
    fun readAPDUData(
        timeOut: Int = 1000,
        isDelStatusCode: Boolean = true,
        headerBytes: ByteArray = byteArrayOf(0x52, 0x00)
    ): ByteArray? {
        return try {
            var cByte = ByteArray(64)

            var totalLength = 0
            val resultList = ByteArrayOutputStream()
            val startTime: Long = SystemClock.elapsedRealtime()

            do {
                // Each packet is 64 bytes. Bytes 0 and 1 must equal headerBytes, byte 2 is the
                // total payload length, byte 3 is this packet's payload length, and the payload
                // starts at byte 4. A missing connection counts as -1.
                val r = usbConnection?.bulkTransfer(inEndpoint, cByte, 64, timeOut) ?: -1
                if (r == -1) {
                    LogUtils.i("readcard", "usb读取APDU数据失败")
                    return null
                }

                // A packet whose header does not match ends the whole read with null, and any data
                // collected so far is dropped.
                if (cByte[0] == headerBytes[0] && cByte[1] == headerBytes[1]) {
                    // Bytes are signed in Kotlin, so 256 is added to negative values. For example,
                    // 0xC8 is read as -56 and becomes 200.
                    totalLength = cByte[2].toInt()
                    if (totalLength < 0) {
                        totalLength += 256
                    }

                    var len = cByte[3].toInt()
                    if (len < 0) {
                        len += 256
                    }

                    var realBytes = cByte.copyOfRange(4, len + 4)

                    //必须删除0x52 0x00
                    resultList.write(realBytes)

                } else {
                    return null
                }
            } while (resultList.size() < totalLength && (SystemClock.elapsedRealtime() - startTime) < timeOut)

            var resultBytes = resultList.toByteArray()
            // When asked, a trailing 0x90 0x00 status word is removed. Replies shorter than 2
            // bytes, or ending in any other status word, are returned unchanged.
            if (isDelStatusCode && resultBytes.size >= 2) {
                if (resultBytes[resultBytes.size - 2] == 0x90.toByte() && resultBytes[resultBytes.size - 1] == 0x00.toByte()) {
                    resultBytes = resultBytes.copyOfRange(0, resultBytes.size - 2)
                }
            }
            return resultBytes
        } catch (e: Exception) {
            LogUtils.i("readcard", "usb读取APDU数据异常" + e.message)
            return null
        }
    }

    /**
     * 发送APDU指令，并获取返回数据
     */
    @Synchronized
    fun sendAPDUWithReturn(apdu: ByteArray, outTime: Int = 1000): ByteArray? {
        // Synchronized so that one caller's request and reply are not mixed with another's. The
        // reply keeps its status word because isDelStatusCode is false.
        val r = sendAPDU(apdu)
        if (r == null) {
            return null
        }

        return readAPDUData(outTime, false)
    }


    /**
     * 写入升级命令
     */
    fun usbWriteUpgrade(bytes: ByteArray): ByteArray? {
        // Same 64-byte zero padding as usbWriteMsg, but nothing is logged on failure.
        val cByte = ByteArray(64)
        System.arraycopy(bytes, 0, cByte, 0, bytes.size)

        val r = usbConnection?.bulkTransfer(outEndpoint, cByte, 64, 400)
        if (null != r && r == -1) {
            return null
        }
        return cByte
    }

    /**
     * 读取返回数据
     */
    fun usbReadUpgrade(size: Int, count: Int = 0): ByteArray? {
        val cByte = ByteArray(size)
        val r = usbConnection?.bulkTransfer(inEndpoint, cByte, size, 90)
        //返回 ok
        if (cByte[0] == 0x6F.toByte() && cByte[1] == 0x6B.toByte()) {
            return cByte
        }

        //返回 no
        if (cByte[0] == 0x6E.toByte() && cByte[1] == 0x6F.toByte()) {
            return null
        }

        // Retries only when the transfer returned -1. A missing connection, or a successful read
        // with neither reply pattern, returns null at once.
        if (null == r || r != -1) {
            return null
        }

        // Allows up to 10 retries, 10 ms apart, each with a 90 ms read timeout, before giving up.
        if (count >= 10) {
            return null
        }

        Thread.sleep(10)
        return usbReadUpgrade(size, count + 1)
    }

    fun usbReadUidMsg(size: Int): ByteArray? {
        val cByte = ByteArray(size)
        val r = usbConnection?.bulkTransfer(inEndpoint, cByte, size, 1000)

        // The reply is checked when the transfer did not fail, and also when there is no
        // connection at all, in which case the buffer stays zeroed. Only the first two bytes of
        // cmd_UidFE_OK or cmd_Uid_OK are compared.
        if (null == r || r != -1) {
            if (cByte[0] == LocalCmd.Cmd_UidFE_OK[0] && cByte[1] == LocalCmd.Cmd_UidFE_OK[1]) {
                return cByte
            } else if (cByte[0] == LocalCmd.Cmd_Uid_OK[0] && cByte[1] == LocalCmd.Cmd_Uid_OK[1]) {
                return cByte
            }
            return null
        }

        LogUtils.i("readcard", "usb返回数据异常5：")
        return null
    }

    fun usbReadFirstMsg(size: Int): ByteArray? {
        val cByte = ByteArray(size)
        val r = usbConnection?.bulkTransfer(inEndpoint, cByte, size, 1000)
        // Returns the raw buffer on any result other than -1. With no connection, that is an
        // all-zero array of the requested size.
        if (null == r || r != -1) {
            return cByte
        }

        LogUtils.i("readcard", "usb返回数据异常5：")
        return null
    }

    /**
     * 获取硬件序列号
     */
    fun usbReadNumberMsg(size: Int): String {
        val cByte = ByteArray(size)
        val r = usbConnection?.bulkTransfer(inEndpoint, cByte, size, 1000)
        // A valid reply starts with the first two bytes of CMD_CheckSerialNumber. The next 6 bytes
        // become a 12-character hex string. Any other reply gives an empty string, which
        // startDeviceInit treats as a reason to retry.
        if (null == r || r != -1) {
            if (cByte[0] == LocalCmd.CMD_CheckSerialNumber[0] && cByte[1] == LocalCmd.CMD_CheckSerialNumber[1]) {
                val bytes = ByteArray(6)
                System.arraycopy(cByte, 2, bytes, 0, 6)
                return BytesUtils.bytesToHexString(bytes)
            }
            return ""
        }
        LogUtils.i("readcard", "usb返回数据异常4：")
        return ""
    }

    fun usbReadFindCardMsg(size: Int): ByteArray? {
        val cByte = ByteArray(size)
        // The transfer result is ignored. Only the first byte is compared with CMD_AutoScan_ID_OK,
        // so a timed-out read depends on whatever the fresh buffer holds.
        usbConnection?.bulkTransfer(inEndpoint, cByte, size, 500)
        if (cByte[0] == LocalCmd.CMD_AutoScan_ID_OK[0]) {
            LogUtils.i("readcard", "usb寻卡成功：")
            return cByte
        }

        return null
    }

    fun usbReadMsg(size: Int): ByteArray? {
        val cByte = ByteArray(size)
        val r = usbConnection?.bulkTransfer(inEndpoint, cByte, size, 500)
        // Null is returned only for a -1 result. Otherwise the full buffer of size bytes is
        // returned, even if fewer bytes arrived.
        if (null != r && r == -1) {
            LogUtils.i("readcard", "usb返回数据异常1：")
            return null
        }

        return cByte
    }

    fun usbReadOtherMsg() {
        LogUtils.i("readcard", "本地数据重置")
        val cByte = ByteArray(64)
        // Reads one pending 64-byte report with a short timeout and throws it away, so the next
        // read starts on a fresh reply.
        usbConnection?.bulkTransfer(inEndpoint, cByte, 64, 150)
    }


    /**
     * 包读取方式：每包最多取 60 字节，300ms 内读满 size 字节
     */
    fun usbReadMsg2(size: Int, startTime: Long = SystemClock.elapsedRealtime()): ByteArray? {
        // 预分配结果数组，避免动态扩容
        var resultMsg = ByteArray(size)
        // Every packet adds 60 bytes, from the start of the 64-byte report, at offset packageCount
        // times 60. For size 150, packets land at 0, 60 and 120, the third copies only 30 bytes,
        // and writeIndex reaches 180, which ends the loop.
        var writeIndex = 0
        var packageCount = 0

        while (writeIndex < size) {
            // 检查超时
            if (SystemClock.elapsedRealtime() - startTime >= 300) {
                break
            }

            val readBuffer = ByteArray(64)
            // The !! makes this throw when there is no connection.
            val r = usbConnection?.bulkTransfer(inEndpoint, readBuffer, 64, 50)!!

            // 处理传输
            if (r < 0) {
                // A failed read does not advance writeIndex. Only the 300 ms deadline ends a run
                // of failed reads.
                continue
            }

            // 计算剩余需要读取的字节
            val remaining = size - writeIndex

            // 直接复制到结果数组
            if (remaining > 60) {
               System.arraycopy(readBuffer, 0, resultMsg, packageCount * 60, 60)
            } else {
                // 只复制需要的字节数
               System.arraycopy(readBuffer, 0, resultMsg, packageCount * 60, remaining)
            }

            packageCount++
            writeIndex += 60
        }

        // 检查是否读取完整
        if (writeIndex < size) {
            // A timeout before all packets have arrived returns null, never a partly filled array.
            return null
        }

        // 返回结果
        return resultMsg
    }

    /**
     * 释放设备接口
     */
    @TargetApi(21)
    fun restartUsb() {
        try {
            // Marks the reader closed and releases the claimed interface. The connection object
            // stays assigned and is not closed here.
            Constant.OPEN_USB = false

            val intf = usbInterface
            if (intf != null && usbConnection != null) {
                usbConnection?.releaseInterface(intf)
            }
        } catch (e: Exception) {
            LogUtils.i("readcard", "关闭读卡异常" + e.message)
        }
    }

    /**
     * 关闭设备
     */
    fun closeUsb() {
        try {
            // Does the same steps as restartUsb: clears OPEN_USB and releases the interface.
            // Exceptions are only logged.
            Constant.OPEN_USB = false

            val intf = usbInterface
            if (intf != null && usbConnection != null) {
                usbConnection?.releaseInterface(intf)
            }
        } catch (e: Exception) {
            LogUtils.i("readcard", "closeUsb异常" + e.message)
        }
    }


    private fun startDeviceInit() {
        // Both interrupt endpoints are required. If either is missing, the listener gets
        // USB_NOCHANNLE_CODE and no device commands are sent.
        if (null == inEndpoint || null == outEndpoint) {
            initListener?.onResponse(StatusCode.USB_NOCHANNLE_CODE.code)
            LogUtils.e("readcard", "usb通道打开失败")
            isGettingChannel = false
            return
        }

        LogUtils.i("readcard", "设备初始化成功")
        // The commands run in a GlobalScope coroutine on the IO dispatcher, so getChannle returns
        // before initialisation ends. The listener always gets its final ININ_OK or ININ_FAILE
        // result later, from the coroutine.
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                //延时100ms读取固件版本
                delay(100)
                usbWriteMsg(LocalCmd.CMD_FirmwareVersion)
                // Hex characters 4 to 8 of the reply are bytes 2 and 3, which become
                // Constant.firmwareVersion. If the read fails, the previous value is kept.
                val firmwareBytes = usbReadMsg(64)
                if (null != firmwareBytes) {
                    val firmwareHex = BytesUtils.bytesToHexString(firmwareBytes)
                    val firmwareVersion = firmwareHex.substring(4, 8)
                    Constant.firmwareVersion = firmwareVersion
                }

                LogUtils.e("readcard", "固件版本: ${Constant.firmwareVersion}")
                delay(100)


                //读取设备序列号
                var deviceSerialNumber = ""
                var count = 0
                usbWriteMsg(LocalCmd.CMD_ReadSerialNumber)
                delay(10)
                // Makes one read, then up to 10 more while the string is empty.
                deviceSerialNumber = usbReadNumberMsg(64)

                var writeCount = 0

                while (TextUtils.isEmpty(deviceSerialNumber) && count < 10) {
                    //读取失败时重试
                    delay(10)
                    usbWriteMsg(LocalCmd.CMD_ReadSerialNumber)
                    delay(30)
                    deviceSerialNumber = usbReadNumberMsg(64)
                    count++
                }

                //序列号无效时重新写入
                val r = TurnsUtils.randomDeviceSn()

                // A serial starting with eight F or eight 0 hex digits is written with the random
                // value and read again, up to 11 times.
                while (writeCount <= 10 && (deviceSerialNumber.startsWith("FFFFFFFF") || deviceSerialNumber.startsWith(
                        "00000000"
                    ))
                ) {
                    LogUtils.e("readcard", "读卡序列号: $deviceSerialNumber")
                    //写入设备序列号
                    val wbytes = LocalCmd.CMD_WriteSerialNumber + BytesUtils.hexStringToBytes(r)
                    usbWriteMsg(wbytes)
                    delay(30)
                    usbWriteMsg(LocalCmd.CMD_ReadSerialNumber)
                    delay(30)
                    deviceSerialNumber = usbReadNumberMsg(64)

                    writeCount++
                }

                var count1 = 0
                //重新读取
                while (TextUtils.isEmpty(deviceSerialNumber) && count1 < 10) {
                    //读取失败时重试
                    delay(50)
                    usbWriteMsg(LocalCmd.CMD_ReadSerialNumber)
                    delay(30)
                    deviceSerialNumber = usbReadNumberMsg(64)
                    count1++
                }
                LogUtils.e("readcard", "读卡序列号: $deviceSerialNumber")
                //获取手机序列号
                val deviceID = DevicesUtils.getDeviceId(appContext!!)
                //APPID、读卡序列号、手机序列号
                Constant.hardwareNumber = deviceSerialNumber
                // Joins the app id, the reader serial and the phone device id with '&'. The result
                // is kept both in Constant and in SpManager.
                Constant.SNH = "${appId}&${deviceSerialNumber}&${deviceID}"
                SpManager.SNH = Constant.SNH
                SpManager.hardwareNumber = deviceSerialNumber
            }

            // Success depends only on having a non-empty serial. The firmware read may fail
            // without causing ININ_FAILE.
            if (Constant.hardwareNumber.isEmpty()) {
                Constant.OPEN_USB = false
                initListener?.onResponse(StatusCode.ININ_FAILE.code)
                return@launch
            }

            Constant.OPEN_USB = true
            initListener?.onResponse(StatusCode.ININ_OK.code)

            // initDevice2 is called only when MmkvManager holds a live context, and only after
            // ININ_OK has been sent.
            val context = MmkvManager.context.get()
            if (null != context) {
                //全局上下文可用时继续初始化
                ContextHolder.cardReader?.initDevice2()
            }
        }
    }

}
