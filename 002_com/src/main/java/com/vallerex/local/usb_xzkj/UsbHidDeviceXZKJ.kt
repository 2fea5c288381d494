/*
 * Drives a USB HID card reader through Android's USB host API, from discovery to a ready
 * connection. initDevice stores the app id and listener and calls findDevice, which picks the
 * reader from the device list. getUsbDevice then either opens it or asks for permission, and
 * getChannle claims the HID interface, finds the interrupt IN and OUT endpoints and runs a startup
 * exchange on a coroutine. Commands are framed by pushDataFormat and replies unwrapped by
 * getResultDataBytes, while the usbRead and usbWrite helpers do the raw transfers over the shared
 * connection and endpoints. Every outcome reaches initListener as a StatusCode code, and readiness
 * is published through Constant.OPEN_USB.
 */
package com.vallerex.local.usb_xzkj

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
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import app.card.ContextHolder
import app.passport.apdu.ApduConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Process-wide singleton, reached through getInstance, so every caller shares one connection, one
 * pair of endpoints and one listener.
 */
class UsbHidDeviceXZKJ {
    /**
     * Becomes the first part of Constant.SNH, so initDevice must set it before getChannle runs its
     * startup exchange.
     */
    private var appid = ""
    private var usbManager: UsbManager? = null
    private var device: UsbDevice? = null
    private var usbInterface: UsbInterface? = null
    private var inEndpoint: UsbEndpoint? = null
    private var outEndpoint: UsbEndpoint? = null
    /**
     * Public so code outside this class can use the open connection; it stays null until
     * getChannle's openDevice call succeeds.
     */
    var usbConnection: UsbDeviceConnection? = null
    /**
     * Receives every status code from discovery, permission and channel setup, including failures
     * caught as exceptions.
     */
    private var initListener: InitListener? = null

    companion object {
        /**
         * Synchronized lazy creation builds exactly one instance even when getInstance is first
         * called from several threads at once.
         */
        private val usb: UsbHidDeviceXZKJ by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            UsbHidDeviceXZKJ()
        }

        fun getInstance(): UsbHidDeviceXZKJ {
            return usb
        }
    }

    fun initDevice(context: Context, appid: String, initListener: InitListener?) {
        context.applicationContext
        this.appid = appid
        this.initListener = initListener
        // The USB broadcast registration is done before the search, so attach and permission
        // events can arrive while findDevice runs.
        BoardCastUtils.registUsbBoard(context)
        findDevice(context)
    }

    fun findDevice(context: Context) {
        try {
            // Readiness is cleared at the start of every search and is set back to true only by
            // getChannle's coroutine once a serial number has been read.
            Constant.OPEN_USB = false
            LogUtils.i("readcard", "findDevice 1")
            usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            if (usbManager == null) {
                initListener?.onResponse(StatusCode.USB_NOSERVICE_CODE.code)
                LogUtils.e("readcard", "no usb service.....")
                return
            }
            val devices: MutableMap<String, UsbDevice>? = usbManager?.deviceList
            if (devices == null) {
                initListener?.onResponse(StatusCode.USB_NODEVICE_CODE.code)
                LogUtils.e("readcard", "devices == null")
                return
            }
            devices.forEach {
                LogUtils.i(
                    "readcard",
                    "vendorId: ${it.value.vendorId}, productId: ${it.value.productId}"
                )
                // The first device whose vendor and product IDs match both numbers is taken as the
                // reader; other attached devices are only logged.
                if (it.value.vendorId == Constant.USB_XZKJ_VID && it.value.productId == Constant.USB_XZKJ_PID) {
                    device = it.value
                    getUsbDevice(context)
                    // forEach is inline, so this return leaves findDevice itself, which keeps the
                    // no-reader code below from also being sent.
                    return
                }
            }
            // Reached when the list has no matching device, including an empty list.
            initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
            LogUtils.i("readcard", "没有读卡设备")
        } catch (e: Exception) {
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取设备异常" + e.message)
        }
    }

    /**
     * Action string of the broadcast that carries the user's answer to the permission request.
     */
    private val usbPermissionAction = "com.android.example.USB_PERMISSION"

    /**
     * 动态获取权限
     */
    fun getUsbDevice(context: Context) {
        // A granted permission, or a null manager (the comparison with false is then not met),
        // goes straight to opening the channel; only an explicit false asks the user.
        if (usbManager?.hasPermission(device) != false) {
            getChannle(context)
        } else {
            val pendingIntent =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // API 31
                    PendingIntent.getBroadcast(
                        context, 0, Intent(usbPermissionAction).setPackage(context.packageName),
                        PendingIntent.FLAG_MUTABLE
                    )
                } else {
                    PendingIntent.getBroadcast(
                        context, 0, Intent(usbPermissionAction),
                        0
                    )
                }
            // The request is asynchronous; the grant arrives later as a broadcast with
            // usbPermissionAction, and getChannle's optional device parameter lets the caller hand
            // the granted device back in.
            usbManager?.requestPermission(device, pendingIntent)
        }
    }

    /**
     * 打开 HID 接口并查找输入、输出端点
     */
    fun getChannle(context: Context, usbdevice: UsbDevice? = null) {
        try {
            LogUtils.i("readcard", "getChannle----------->")
            // A device passed in replaces the one stored by findDevice; with no argument the
            // stored device is used.
            usbdevice?.let {
                device = it
            }
            if (device == null) {
                initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                LogUtils.i("readcard", "getChannle----------->mUsbDevice == null")
                return
            }
            // A null device was already rejected above, so the zero fallback only keeps the loop
            // range non-null.
            val interfaceCnt = device?.interfaceCount ?: 0
            for (i in 0 until interfaceCnt) {
                usbInterface = device!!.getInterface(i)
                // 找到 HID 接口
                if (usbInterface?.interfaceClass == UsbConstants.USB_CLASS_HID) {
                    usbInterface?.apply {
                        // The device is opened only after an interface of the HID class is found,
                        // and each HID interface found opens it again.
                        usbConnection = usbManager?.openDevice(device)
                        usbConnection?.apply {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                setInterface(usbInterface)
                            }
                            // Passing true forces the claim by detaching any kernel driver bound
                            // to the interface, which is needed before bulkTransfer can use its
                            // endpoints.
                            if (claimInterface(usbInterface, true)) {
                                // Only interrupt endpoints count, and the first one in each
                                // direction wins because of the null checks.
                                for (j in 0 until endpointCount) {
                                    val ep = getEndpoint(j)
                                    val direction = ep.direction
                                    val type = ep.type
                                    //找到中断端点：从 IN 读数据，向 OUT 发数据
                                    if (inEndpoint == null && direction == UsbConstants.USB_DIR_IN && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                        inEndpoint = ep
                                    }
                                    if (outEndpoint == null && direction == UsbConstants.USB_DIR_OUT && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                        outEndpoint = ep
                                    }
                                }
                                // Both directions are required: commands go out on outEndpoint and
                                // replies come back on inEndpoint.
                                if (inEndpoint != null && outEndpoint != null) {
                                    LogUtils.i("readcard", "设备初始化成功")
                                    // The startup exchange runs on a coroutine, so getChannle
                                    // returns at once and the listener is called later from that
                                    // coroutine.
                                    GlobalScope.launch {
                                        Constant.firmwareVersion = ""
                                        withContext(Dispatchers.IO) {
                                            // Reads and discards up to 64 bytes with a short
                                            // timeout to drop any leftover reply, so the version
                                            // request below reads its own answer.
                                            usbReadOtherMsg()
                                            delay(100)
                                            //获取设备版本号
                                            usbWriteMsg(pushDataFormat(ApduConstants.headerTag2))
                                            delay(20)
                                            usbReadMsg(64)?.let {
                                                getResultDataBytes(it)
                                            }?.apply {
                                                // The version field is the data part of the reply
                                                // decoded as UTF-8; an unparsable reply leaves the
                                                // version empty.
                                                Constant.firmwareVersion = String(this, charset = Charsets.UTF_8)
                                            }

                                            // One retry with longer spacing is made when the first
                                            // version read gives nothing.
                                            if (Constant.firmwareVersion.isEmpty()) {
                                                delay(50)
                                                usbWriteMsg(pushDataFormat(ApduConstants.headerTag2))
                                                delay(20)
                                                usbReadMsg(64)?.let {
                                                    getResultDataBytes(it)
                                                }?.apply {
                                                    Constant.firmwareVersion = String(this, charset = Charsets.UTF_8)
                                                }
                                            }
                                            LogUtils.e("readcard", "固件版本: ${Constant.firmwareVersion}")

                                            // The input is drained again before the serial
                                            // request, for the same reason as before the version
                                            // request.
                                            usbReadOtherMsg()
                                            delay(100)

                                            //读卡器序列号
                                            usbWriteMsg(pushDataFormat(ApduConstants.headerTag12))
                                            delay(20)
                                            // The serial number comes back as a hex string of the
                                            // reply's data bytes, or an empty string when the read
                                            // transfer fails.
                                            val readId = usbReadNumberMsg(64)
                                            LogUtils.e("readcard", "读卡器序列号: $readId")
                                            val deviceId = DevicesUtils.getDeviceId(context)
                                            Constant.hardwareNumber = readId
                                            // SNH joins the app id, the reader serial and the
                                            // device id with ampersands, for example
                                            // "app&0A1B&dev", and is saved together with the
                                            // serial.
                                            Constant.SNH = "${appid}&${readId}&${deviceId}"
                                            SpManager.SNH = Constant.SNH
                                            SpManager.hardwareNumber = readId

                                            // After the short pause, the voice setting is sent as
                                            // the last command; its reply is not read here.
                                            delay(50)
                                            //开关声音
                                            if (Constant.OPEN_VOICE) {
                                                usbWriteMsg(pushDataFormat(ApduConstants.selectSubCmd1))
                                            } else {
                                                usbWriteMsg(pushDataFormat(ApduConstants.selectSubCmd0))
                                            }
                                        }
                                        // Success depends only on having a non-empty serial
                                        // number; a missing firmware version does not fail the
                                        // start-up.
                                        if (Constant.hardwareNumber.isEmpty()) {
                                            Constant.OPEN_USB = false
                                            initListener?.onResponse(StatusCode.ININ_FAILE.code)
                                        } else {
                                            Constant.OPEN_USB = true
                                            initListener?.onResponse(StatusCode.ININ_OK.code)
                                            // The second adapter is started only once MmkvManager
                                            // has a context set.
                                            if (MmkvManager.context.get() != null) {
                                                ContextHolder.cardReader?.initDevice2()
                                            }
                                        }
                                    }
                                    // Returning here stops the interface loop, so only the first
                                    // HID interface with both endpoints is used.
                                    return
                                }
                                // Reached when a claimed HID interface lacks an interrupt endpoint
                                // in either direction.
                                initListener?.onResponse(StatusCode.USB_NOCHANNLE_CODE.code)
                                LogUtils.e("readcard", "usb通道打开失败")
                            } else {
                                initListener?.onResponse(StatusCode.USB_NOINTERFACE_CODE.code)
                                LogUtils.e("readcard", "没有找到 USB 设备接口")
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取数据流异常" + e.message)
        }
    }

    /**
     * 数据格式转换
     */
    fun pushDataFormat(cmd: ByteArray, data: ByteArray = ByteArray(0)): ByteArray {
        val f2 = byteArrayOf(0x06, 0x02)
        // Frame layout: 0x06 0x02, a two-byte big-endian length of cmd plus data, cmd, data, an
        // XOR checksum, then 0x03.
        val length = cmd.size + data.size
        var hexStr = length.toString(16)
        // The length is padded to four hex digits; for example length 3 gives "3", then "03", then
        // "0003", the bytes 00 03, and length 300 gives "12c", then "012c", the bytes 01 2C.
        val bytes = if (length < 256) {
            if (hexStr.length < 2) {
                hexStr = "0$hexStr"
            }
            BytesUtils.hexStringToBytes("00$hexStr")
        } else {
            if (hexStr.length < 4) {
                hexStr = "0$hexStr"
            }
            BytesUtils.hexStringToBytes(hexStr)
        }
        var result = f2 + bytes + cmd
        if (data.isNotEmpty()) {
            result += data
        }
        // The checksum covers only cmd and data, not the header or length; a 3-byte cmd 01 02 04
        // with no data gives a frame of 06 02 00 03 01 02 04 07 03.
        val checksum = if (data.isNotEmpty()) {
            xorChecksum(cmd + data)
        } else {
            xorChecksum(cmd)
        }
        result = result + checksum + 0x03
        return result
    }

    /**
     * 获取返回数据中的data
     */
    fun getResultDataBytes(resultData: ByteArray): ByteArray? {
        // Any out-of-range index on a short or bad reply is caught and turned into null, just like
        // a header or status mismatch.
        return try {
            if (resultData[0] != 0x06.toByte()) {
                return null
            }
            if (resultData[1] != 0x02.toByte()) {
                return null
            }
            // Bytes 4 and 5 must both be zero; any other value there makes the reply count as
            // failed and return null.
            val byte45 = resultData.copyOfRange(4, 6)
            if (byte45[0] != 0x00.toByte()) {
                return null
            }
            if (byte45[1] != 0x00.toByte()) {
                return null
            }
            val byte2 = resultData.copyOfRange(2, 4)
            // The length field counts the two status bytes plus the data, so for 06 02 00 05 00 00
            // 41 42 43 the length is 5 and the data returned is 41 42 43.
            val dataLen = BytesUtils.bytesToHexString(byte2).toInt(16)
            resultData.copyOfRange(6, 6 + dataLen - 2)
        } catch (e: Exception) {
            LogUtils.e("readcard", "getResultDataBytes获取data数据异常：${e.message}")
            null
        }
    }

    /**
     * 写命令
     */
    fun usbWriteMsg(bytes: ByteArray): ByteArray? {
        // Write timeout is 400 ms; only a -1 result is treated as a failure, and the sent bytes
        // are echoed back on success.
        val ret = usbConnection?.bulkTransfer(outEndpoint, bytes, bytes.size, 400)
        return if (ret == -1) {
            LogUtils.i("readcard", "usbWriteMsg 写入数据异常")
            null
        } else {
            bytes
        }
    }

    /**
     * 读取UID数据
     */
    fun usbReadUidMsg(size: Int): ByteArray? {
        val readBytes = ByteArray(size)
        // Reads one 64-byte report with a 1000 ms timeout and returns only the unwrapped data, or
        // null when the transfer fails or the frame is rejected.
        val ret = usbConnection?.bulkTransfer(inEndpoint, readBytes, size, 1000)
        return if (ret == -1) {
            LogUtils.i("readcard", "usbReadUidMsg 返回数据异常5：")
            null
        } else {
            getResultDataBytes(readBytes)
        }
    }

    /**
     * 获取序列号
     */
    fun usbReadNumberMsg(size: Int): String {
        // Same read as usbReadUidMsg, but the data is returned as a hex string and a failed
        // transfer gives an empty string.
        val readBytes = ByteArray(size)
        val ret = usbConnection?.bulkTransfer(inEndpoint, readBytes, size, 1000)
        return if (ret == -1) {
            LogUtils.i("readcard", "usbReadNumberMsg返回数据异常")
            ""
        } else {
            BytesUtils.bytesToHexString(getResultDataBytes(readBytes))
        }
    }

    /**
     * 读数据
     */
    fun usbReadMsg(size: Int): ByteArray? {
        // Returns the whole raw buffer, unparsed, with a 500 ms timeout; bytes past what the
        // device sent stay zero.
        val readBytes = ByteArray(size)
        val ret = usbConnection?.bulkTransfer(inEndpoint, readBytes, size, 500)
        return if (ret == -1) {
            LogUtils.i("readcard", "fun usbReadMsg(size: Int) usb返回数据异常")
            null
        } else {
            readBytes
        }
    }

    /**
     * 读本地数据
     */
    fun usbReadOtherMsg() {
        LogUtils.i("readcard", "本地数据重置")
        // The result is ignored; this call only drains a pending report, waiting at most 150 ms.
        usbConnection?.bulkTransfer(inEndpoint, ByteArray(64), 64, 150)
    }

    /**
     * 分包读取指定长度的数据
     */
    fun usbReadMsg2(
        totalSize: Int,
        tStart: Long = SystemClock.elapsedRealtime(),
    ): ByteArray? {
        //存放最终数据
        val result = ByteArray(totalSize)
        //已经读取的数据
        var havread = 0
        //循环次数
        var times = 0
        //每次读取64字节，超时300ms
        while (havread < totalSize && SystemClock.elapsedRealtime() - tStart < 300) {
            // Each pass asks for one 64-byte report with a 50 ms timeout, and the whole loop is
            // bounded by 300 ms from tStart.
            val readBytes = ByteArray(64)
            // tStart defaults to the call time, but a caller can pass an earlier timestamp so that
            // time already spent counts against the 300 ms.
            val lenght = usbConnection!!.bulkTransfer(inEndpoint, readBytes, 64, 50)
            // A failed or timed-out read is retried until the time limit runs out.
            if (lenght < 0) {
                continue
            }
            //还未读取的
            val noread = totalSize - havread
            // Each report fills the next 64-byte slot, and the last slot copies only the bytes
            // still needed; for 150 bytes the copies are 64, 64 and 22.
            if (noread > 64) {
                System.arraycopy(readBytes, 0, result, times * 64, 64)
            } else {
                System.arraycopy(readBytes, 0, result, times * 64, noread)
            }
            // Progress counts whole reports, so havread can pass totalSize; with 150 it goes to
            // 64, then 128, then 192, and the loop ends.
            havread += 64
            times += 1
        }
        // If the time limit ends the loop first, the partial data is dropped and null is returned.
        if (havread < totalSize) {
            return null
        }
        return result
    }

    /**
     * Releases the claimed HID interface; the connection itself is not closed here, and any error
     * is only logged.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun restartUsb() {
        try {
            if (usbInterface != null) {
                //关闭接口
                usbConnection?.releaseInterface(usbInterface)
            }
        } catch (e: Exception) {
            LogUtils.i("readcard", "关闭读卡异常")
        }
    }

    /**
     * Releases the claimed interface the same way as restartUsb, logging the exception message if
     * it fails.
     */
    fun closeUsb() {
        try {
            if (usbInterface != null) {
                //关闭接口
                usbConnection?.releaseInterface(usbInterface)
            }
        } catch (e: Exception) {
            LogUtils.i("readcard", "closeUsb异常" + e.message)
        }

    }

    /**
     * 异或校验
     */
    fun xorChecksum(bytes: ByteArray): Byte {
        // An empty input gives 0.
        if (bytes.isEmpty()) {
            return 0
        }
        // Folds all bytes with XOR from the first one; for example 01, 02 and 04 give 07.
        var checksum = bytes[0]
        for (i in 1 until bytes.size) {
            checksum = (checksum.toInt() xor bytes[i].toInt()).toByte()
        }
        return checksum
    }
}
