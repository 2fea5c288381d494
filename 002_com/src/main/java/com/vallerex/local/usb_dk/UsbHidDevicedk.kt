/*
 * Drives a USB HID card reader through Android's UsbManager, from finding the device to exchanging
 * framed packets with it. initDevice registers receivers and calls findDevice, which picks the
 * reader by vendor and product id. getUsbDevice then either asks for permission or goes straight
 * to getChannle, which claims the HID interface and stores the interrupt IN and OUT endpoints. The
 * read and write methods all use that connection and those endpoints, so they only work after
 * getChannle has succeeded; success is signalled by Constant.OPEN_USB and an ININ_OK code to the
 * listener. Outgoing APDUs are framed by pushDataFormat, and incoming packets are unpacked by
 * getDKResultDataBytes or reassembled by usbReadMsg2.
 */
package com.vallerex.local.usb_dk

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
import app.card.reader2.ApduTemplates

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UsbHidDevicedk {

    companion object {
        /**
         * One shared instance, created on first access under a lock, so every caller sees the same
         * connection and endpoint fields.
         */
        val instance: UsbHidDevicedk by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            UsbHidDevicedk()
        }
    }

    // USB 相关变量
    private var device: UsbDevice? = null  // USB 设备对象
    private var usbManager: UsbManager? = null  // USB 管理器
    private var usbInterface: UsbInterface? = null  // USB 接口
    /**
     * Set only while still null, so an endpoint found by an earlier getChannle call stays in place
     * on later calls.
     */
    var mInUsbEndpoint: UsbEndpoint? = null  // 输入端点
    var mOutUsbEndpoint: UsbEndpoint? = null  // 输出端点
    var usbConnection: UsbDeviceConnection? = null  // USB 连接

    /**
     * Used as the action of the broadcast intent that the permission request sends back.
     */
    private val usbPermissionAction = "com.android.example.USB_PERMISSION"  // USB 权限动作

    /**
     * Receives a StatusCode code at every exit of the find and open steps, whether the step failed
     * or succeeded.
     */
    private var initListener: InitListener? = null  // 初始化监听器
    /**
     * Combined with the device id into Constant.SNH once the channel opens.
     */
    private var appid = ""

    fun initDevice(context: Context, appid: String, initListener: InitListener?){
        // 获取应用上下文
        val mContext = context.applicationContext
        this.appid = appid;
        this.initListener = initListener
        // 注册 USB 相关广播接收器
        BoardCastUtils.registUsbBoard(context)

        // 查找 USB 设备
        findDevice(context)
    }

    /**
     * 查找USB设备
     * @param context Context 上下文对象
     */
    fun findDevice(context: Context){
        try {
            // Cleared first so the flag stays false unless the channel later opens and the
            // coroutine in getChannle sets it back to true.
            Constant.OPEN_USB = false
            LogUtils.i("readcard", "findDevice 1")
            // 获取 USB 管理器
            usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            if (usbManager == null) {
                initListener?.onResponse(StatusCode.USB_NOSERVICE_CODE.code);
                LogUtils.e("readcard", "no usb service.....")
                return
            }

            val devices = usbManager?.deviceList
            if (devices == null) {
                initListener?.onResponse(StatusCode.USB_NODEVICE_CODE.code);
                LogUtils.e("readcard", "devices == null")
                return
            }

            // The first device matching both ids is used and the search stops there; any further
            // matching device is ignored.
            for (device in devices.values) {
                LogUtils.i("readcard", "vendorId: ${device.vendorId}, productId: ${device.productId}")
                if (device.vendorId == Constant.USB_DK_VID  && device.productId == Constant.USB_DK_PID) {
                    this.device = device
                    getUsbDevice(context)
                    return
                }
            }

            initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code);
            LogUtils.i("readcard", "没有读卡设备")
        } catch (e:Exception) {
            // Any exception during lookup is reported as a system error instead of being thrown to
            // the caller.
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code);
            LogUtils.e("readcard", "获取设备异常" + e.message)
        }
    }

    // 获取USB设备
    fun getUsbDevice(context: Context) {
        // With permission missing, this method only sends the request and does not open the
        // channel; getChannle takes an optional device argument so it can be called with the
        // device later.
        if (usbManager != null && !usbManager!!.hasPermission(device)) {
            // 请求USB权限
            val permissionIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12 and later require a mutability flag on PendingIntent, so
                // FLAG_MUTABLE is passed there (the system adds the device and grant extras) and
                // no flags are passed on older versions.
                PendingIntent.getBroadcast(context, 0, Intent(usbPermissionAction).setPackage(context.packageName), PendingIntent.FLAG_MUTABLE)
            } else {
                PendingIntent.getBroadcast(context, 0, Intent(usbPermissionAction), 0)
            }

            // 请求USB权限
            usbManager?.requestPermission(device, permissionIntent)
        } else {
            // 打开 USB 通道
            getChannle(context)
        }
    }

    /**
     * 获取 USB 设备的通道
     */
    fun getChannle(context: Context, usbdevice: UsbDevice? = null) {
        try {
            LogUtils.i("readcard", "getChannle----------->")
            // 如果传入的 USB 设备不为空，则使用传入的设备
            if (usbdevice != null) {
                this.device = usbdevice
            }

            // 如果设备为空，则提示没有找到读卡设备
            if (device == null) {
                initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code);
                LogUtils.i("readcard", "getChannle----------->mUsbDevice == null")
                return
            }

            device?.let {
                // 遍历设备的接口
                for (index in 0 until it.interfaceCount) {
                    usbInterface = it.getInterface(index)

                    // 如果接口类型为 HID
                    if (usbInterface?.interfaceClass == UsbConstants.USB_CLASS_HID) {
                        // 获取 USB 接口
                        usbInterface?.let { ui ->
                            // 打开 USB 设备的连接
                            usbConnection = usbManager?.openDevice(device)
                            usbConnection?.apply {
                                // 选择 USB 接口
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    setInterface(usbInterface)
                                }

                                // 声明 USB 接口
                                if (claimInterface(usbInterface, true)) {
                                    // 获取输入端点和输出端点
                                    for (index in 0 until ui.endpointCount) {
                                        val epoint: UsbEndpoint = ui.getEndpoint(index)
                                        // 判断端点类型
                                        val direction: Int = epoint.direction
                                        val type = epoint.type
                                        // 输入端点
                                        if (mInUsbEndpoint == null && direction == UsbConstants.USB_DIR_IN && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                            mInUsbEndpoint = epoint
                                        }

                                        // 输出端点
                                        if (mOutUsbEndpoint == null) {
                                            if (direction == UsbConstants.USB_DIR_OUT && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                                mOutUsbEndpoint = epoint;
                                            }
                                        }
                                    }

                                    if (mInUsbEndpoint != null && mOutUsbEndpoint != null) {
                                        LogUtils.i("readcard", "设备初始化成功")
                                        // Success is reported from a coroutine, so ININ_OK reaches
                                        // the listener after getChannle has already returned; the
                                        // identifiers are written on the IO dispatcher before
                                        // OPEN_USB is set.
                                        GlobalScope.launch {
                                            Constant.firmwareVersion = ""
                                            withContext(Dispatchers.IO) {
                                                Constant.firmwareVersion = "1000"
                                                LogUtils.e("readcard", "读卡器序列号: ")
                                                val deviceId = DevicesUtils.getDeviceId(context)
                                                Constant.hardwareNumber = ""
                                                // SNH has the form appid, then "&&", then the device
                                                // id, and is mirrored into SpManager.
                                                Constant.SNH = "${appid}&&" + deviceId;
                                                SpManager.SNH = Constant.SNH
                                                SpManager.hardwareNumber = ""
                                            }

                                            Constant.OPEN_USB = true
                                            initListener?.onResponse(StatusCode.ININ_OK.code);

                                            // The second adapter is started only when MmkvManager
                                            // holds a live context.
                                            if( MmkvManager.context.get() != null){
                                                ContextHolder.cardReader?.initDevice2()
                                            }
                                        }
                                    } else {
                                        initListener?.onResponse(StatusCode.USB_NOCHANNLE_CODE.code);
                                        LogUtils.e("readcard", "usb通道打开失败")
                                    }

                                } else {
                                    initListener?.onResponse(StatusCode.USB_NOINTERFACE_CODE.code);
                                    LogUtils.e("readcard", "没有找到 USB 设备接口")
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code);
            LogUtils.e("readcard", "获取数据流异常" + e.message)
        }
    }



    /**
     * 处理 USB 读卡结果数据
     *
     * @param resultData USB 读卡返回的数据字节数组
     * @return Pair<Byte, ByteArray> - 类型 Pair，其中：
     *   - first: 读卡结果的类型
     *   - second: 处理后的读卡结果数据字节数组
     */
    fun getDKResultDataBytes(resultData: ByteArray?): Pair<Byte?, ByteArray?> {
        // 初始化返回值
        var type: Byte? = null
        var resultDatas: ByteArray? = null

        // A missing buffer gives a pair of two nulls, the same result as a short or rejected
        // packet.
        if (resultData == null) {
            return Pair(type, resultDatas)
        }

        try {
            // 检查数据长度是否有效
            if (resultData.size >= 5) {
                // 获取原始长度
                val rawLength = resultData[0].toInt().let { if (it < 0) it + 256 else it }
                val dataType = resultData[2]
                val responseCode = byteArrayOf(0x90.toByte(), 0x00)

                // Bytes 3 and 4 hold the status word; only 90 00, the ISO 7816 success status,
                // yields data, and any other value is logged while type and data stay null.
                if (resultData[3] == 0x90.toByte() && resultData[4] == 0x00.toByte()) {
                    // Byte 0 counts four bytes that are not payload. Example: byte 0 of 10 gives a
                    // length of 6, so bytes 5 to 10 are returned; a value of 4 or less returns the
                    // type with 90 00 as the data.
                    val length = rawLength - 4
                    if (length <= 0) {
                        return Pair(dataType, responseCode)
                    }
                    // For type 0x70 two more bytes are dropped: with a length of 6, only bytes 5
                    // to 8 are copied, and a result of zero or less falls back to 90 00.
                    resultDatas = if (dataType == 0x70.toByte()) {
                        val newLength = length - 2
                        if (newLength <= 0) responseCode
                        else resultData.copyOfRange(5, 5 + newLength)
                    } else {
                        // A length beyond the buffer makes copyOfRange throw; the catch below logs
                        // it and leaves both results null.
                        resultData.copyOfRange(5, 5 + length)
                    }
                    type = dataType
                } else {
                    val errorCode = resultData.copyOfRange(3, 5)
                    val errorCodeHexString = BytesUtils.bytesToHexString(errorCode)
                    LogUtils.e("readcard", "返回数据错误码：$errorCodeHexString")
                }
            }
        } catch (e: Exception) {
            // 记录异常信息
            LogUtils.e("readcard", "返回数据处理异常：${e.message}")
        }

        return Pair(type, resultDatas)
    }

    /**
     * Builds a frame of a length prefix, then ApduTemplates.verifyHeader, then the APDU, and
     * returns an empty array for an empty APDU.
     */
    fun pushDataFormat(apduByteArray: ByteArray = ByteArray(0)): ByteArray {
        if (apduByteArray.isEmpty()) {
            return ByteArray(0) // 返回一个空的 ByteArray
        }
        val v = apduByteArray.size
        val sendLeft: ByteArray
        val sendRight = apduByteArray
        val total = v + ApduTemplates.verifyHeader.size
        // 长度判断
        if (total < 256) {
            //判断一共的长度
            var s = Integer.toHexString(total)
            if (s.length < 2) {
                s = "0$s"
            }
            sendLeft = BytesUtils.hexStringToBytes(s)
        } else {
            //判断一共的长度
            var s = Integer.toHexString(total)
            if (s.length < 4) {
                s = "0$s"
            }
            sendLeft = BytesUtils.hexStringToBytes(s)
        }
        return sendLeft + ApduTemplates.verifyHeader + sendRight
    }

    /**
     * Sends with a 400 ms timeout and returns the sent bytes on success, so the result only
     * signals success or failure; when usbConnection is null, nothing is sent and the input is
     * still returned.
     */
    fun usbWriteMsg(bytes: ByteArray): ByteArray? {
        val result: Int? = usbConnection?.bulkTransfer(mOutUsbEndpoint, bytes, bytes.size, 400)
        if (result != null && result == -1) {
            LogUtils.i("readcard", "usbWriteMsg 写入数据异常")
            return null
        }

        return bytes
    }

    /**
     * Returns the framed packet on success, not the bare APDU that was passed in.
     */
    fun usbWriteDKAPDUMsg(bytes: ByteArray): ByteArray? {
        val result = usbWriteMsg(pushDataFormat(bytes))
        return  result
    }

    /**
     * A single interrupt read into a buffer of the requested size; the whole buffer is returned
     * even if fewer bytes arrived, so trailing bytes stay zero.
     */
    fun usbReadMsg(size: Int, timeOut: Int = 500): ByteArray? {
        val readBytes = ByteArray(size)
        val result: Int? = usbConnection?.bulkTransfer(mInUsbEndpoint, readBytes, size, timeOut)
        if (result != null && result == -1) {
            return null
        }

        return  readBytes;
    }

    /**
     * A failed read gives null, which getDKResultDataBytes turns into a pair of two nulls.
     */
    fun usbReadDKMsg(size: Int, timeOut: Int = 500): Pair<Byte?, ByteArray?> {
        return getDKResultDataBytes(usbReadMsg(size, timeOut))
    }

    /**
     * Reads and discards at most one 64-byte packet with a 150 ms timeout, clearing a pending
     * reply before a new exchange.
     */
    fun usbReadOtherMsg() {
        LogUtils.i("readcard", "本地数据重置")
        // 读取
        val temp = ByteArray(64)
        usbConnection?.bulkTransfer(mInUsbEndpoint, temp, 64, 150)
    }

    /**
     * Reassembles a multi-packet reply into exactly size bytes; a longer reply, or a last packet
     * whose length byte is outside 3 to 65, gives null. startTime can be passed in so that
     * several calls share one timeout budget, and failed 50 ms reads are retried until that budget
     * runs out.
     */
    fun usbReadMsg2(size: Int, timeOut: Int = 300, startTime: Long = SystemClock.elapsedRealtime()): ByteArray? {
        val readBytes = ByteArray(size)
        var readLen = 0
        var packetNumber = 0
        var restPackNum = 0
        var offset = 0

        while (true) {
            if (readLen >= size) {
                return readBytes
            }
            if (SystemClock.elapsedRealtime() - startTime >= timeOut) {
                return null
            }

            // 一包数据是64字节
            var bs = ByteArray(64)
            val result: Int =
                usbConnection?.bulkTransfer(mInUsbEndpoint, bs, 64, 50)!!

            if (result < 0) {
                continue
            }
            // The first packet's byte 1 gives how many packets follow, and its payload runs from
            // byte 5 to the end, 59 bytes.
            if (packetNumber == 0) {
                restPackNum = bs[1].toInt()
                bs = bs.copyOfRange(5, 64)
            } else if (restPackNum == 0) {
                val len = bs[0].toInt()
                if (len !in 3..65) {
                    return null
                }
                bs = bs.copyOfRange(2, len - 3 + 2)
            } else if (restPackNum > 0) {
                bs = bs.copyOfRange(2, 64)
            }
            // Once the announced count is used up, the next packet ends the loop with null, so the
            // result is returned only if the bytes collected reached size first. Example: a count
            // of 1 with a last len of 10 gives 59 plus 7, 66 bytes.
            if (restPackNum < 0) {
                break
            }
            // A reply running past size is not the one asked for.
            if (offset + bs.size > size) {
                return null
            }
            System.arraycopy(bs, 0, readBytes, offset, bs.size)
            offset += bs.size
            readLen += bs.size
            packetNumber += 1
            restPackNum -= 1
        }

        return null
    }

    /**
     * Only releases the claimed interface; the connection and endpoint fields keep their values.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun restartUsb() {
        try {
            // 取消 USB 的关联
            if (usbInterface != null && usbConnection != null) {
                usbConnection!!.releaseInterface(usbInterface!!)
            }
        } catch (e: java.lang.Exception) {
            LogUtils.i(
                "readcard",
                "关闭读卡异常"
            )
        }
    }

    /** 关闭连接 */
    fun closeUsb(){
        try {
            // 取消 USB 的关联
            if (usbInterface != null && usbConnection != null) {
                usbConnection!!.releaseInterface(usbInterface!!)
            }
        } catch (e: java.lang.Exception) {
            LogUtils.i(
                "readcard",
                "closeUsb异常" + e.message
            )
        }
    }
}
