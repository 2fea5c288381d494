/*
 * Connects to a USB card reader picked by vendor and product id, obtains permission, claims an
 * interface with bulk in and out endpoints, reads the firmware version and model name, and then
 * exchanges framed commands with it. Control runs from initDevice to findDevice to getUsbDevice,
 * which either asks for permission or opens the channel directly. Each success or failure is
 * reported through the InitListener status codes. The connection, claimed interface and endpoints
 * are shared state set up when the channel opens, so every transfer method needs that step to have
 * succeeded first. Frames are built and checked by ApduCodec, and every read loop retries short
 * bulk reads until its total timeout has passed.
 */
package com.vallerex.local.sam.usb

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

import card.serial.io.ApduCodec

import com.vallerex.constants.Constant
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils

import java.io.ByteArrayOutputStream

class SamUsbDevice {

    /**
     * A single shared instance is created on first access; SYNCHRONIZED ensures that concurrent
     * first callers still get the same object.
     */
    companion object {
        // 懒加载单例，线程安全
        val init: SamUsbDevice by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            SamUsbDevice()
        }
    }
    /**
     * Receives exactly one status code per attempt to find and open the device: either ININ_OK or
     * one of the USB error codes.
     */
    var listener: InitListener? = null
    var usbDevice: UsbDevice? = null
    var usbManager: UsbManager? = null
    @Volatile
    var connection: UsbDeviceConnection? = null

    @Volatile
    var usbInterface: UsbInterface? = null

    @Volatile
    var inEndpoint: UsbEndpoint? = null

    @Volatile
    var outEndpoint: UsbEndpoint? = null
    /**
     * Permission results are delivered as a broadcast with this action, so a receiver must be
     * registered for it before the request is sent.
     */
    private val permissionAction = "com.android.example.USB_PERMISSION"

    // 默认 VID / PID
    var vendorId = Constant.SAM_USB_VID
    /**
     * These defaults are reset by the two-argument initDevice, so a device with other ids must be
     * opened through the overload that takes ids.
     */
    var productId = Constant.SAM_USB_PID
    //初始化设备
    fun initDevice(context: Context, listener: InitListener?) {
        // Stores the listener and the default ids, registers the USB broadcast receiver and then
        // starts the search. The ids must be set before findDevice runs, because findDevice
        // filters on them.
        val applicationContext = context.applicationContext
        this.listener = listener
        this.vendorId = Constant.SAM_USB_VID
        this.productId = Constant.SAM_USB_PID
        BoardCastUtils.registUsbBoard(context)
        findDevice(context)
    }

    //初始化设备
    fun initDevice(context: Context, vendorId: Int, productId: Int,listener: InitListener?) {
        // Same flow as the other overload, except that the caller's vendor and product ids replace
        // the defaults before the search.
        val applicationContext = context.applicationContext
        this.listener = listener
        this.vendorId = vendorId
        this.productId = productId
        BoardCastUtils.registUsbBoard(context)
        findDevice(context)
    }
    //1.获取设备
    //2.获取usb权限
    //3.打开通道
    fun findDevice(context: Context) {
        // Any exception during lookup is reported as USB_SYSYTEMREEOE_CODE instead of being thrown
        // to the caller.
        try {
            LogUtils.i("readcard", "findDevice 1")
            //获取服务
            usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            if (usbManager == null) {
                listener?.onResponse(StatusCode.USB_NOSERVICE_CODE.code)
                LogUtils.e("readcard", "no usb service.....")
                return
            }
            val devices: HashMap<String, UsbDevice>? = usbManager?.getDeviceList()
            if (null == devices) {
                listener?.onResponse(StatusCode.USB_NODEVICE_CODE.code)
                LogUtils.e("readcard", "devices == null");
                return;
            }
            LogUtils.e("readcard", "SAM_USB_VID=1024,SAM_USB_PID=50010")
            // The first attached device whose ids both match is chosen and any later matches are
            // ignored. If nothing matches, the loop falls through and USB_NOREADCARD_CODE is
            // reported.
            for (d in devices.values) {
                LogUtils.e(
                    "readcard", "vendorId=" + d.vendorId + ",productId=" + d.productId
                )

                //过滤自定义VID、PID
                if (d.vendorId == vendorId
                    && d.productId == productId
                ) {
                    // The match is stored before getUsbDevice runs, because both the permission
                    // request and getChannle read this field.
                    usbDevice = d
                    getUsbDevice(context)
                    return
                }
            }
            listener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code);
            LogUtils.i("readcard", "没有读卡设备")
        } catch (e: Exception) {
            listener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取设备异常" + e.message)
        }
    }

    /**
     * 2.找usb
     */
    fun getUsbDevice(context: Context) {
        // Without permission, only the request is sent here and the channel is not opened. The
        // channel can then be opened later by calling getChannle with the granted device.
        if (usbManager != null && !usbManager!!.hasPermission(usbDevice)) {
            // Android 12 (S) 及以上使用 FLAG_MUTABLE
            val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12 and above require a mutability flag on a PendingIntent (mutable, so
                // the system can add the device and grant extras); older versions get 0.
                PendingIntent.getBroadcast(
                    context, 0, Intent(permissionAction).setPackage(context.packageName),
                    PendingIntent.FLAG_MUTABLE
                )
            } else {
                PendingIntent.getBroadcast(
                    context, 0, Intent(permissionAction),
                    0
                )
            }
            usbManager?.requestPermission(usbDevice, pendingIntent)

        } else {
            // With permission already granted, the channel is opened straight away.
            getChannle(context)
        }
    }

    //3.打开通道
    fun getChannle(context: Context,usbDevice: UsbDevice?=null) {
        // A device passed in replaces the stored one, so a permission callback can supply the
        // granted device. With no argument, the device found earlier is used.
        try {
            LogUtils.i("readcard", "getChannle----------->")
            usbDevice?.let {
                this.usbDevice = it
            }
            if (this.usbDevice == null) {
                listener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                LogUtils.i("readcard", "getChannle----------->mUsbDevice == null")
                return
            }
            val startTime = SystemClock.elapsedRealtime()
            // 获取设备接口及Endpoint
            this.usbDevice?.let deviceBlock@{
                // Interfaces are tried in order. The first one that can be claimed and has both an
                // IN and an OUT endpoint ends the search successfully; a failing interface records
                // its error code and the loop moves on to the next one.
                val count: Int = it.interfaceCount
                LogUtils.e("readcard", "interfaceCount=$count")
                if (count > 0) {
                    var errorCode = StatusCode.USB_NOCHANNLE_CODE.code
                    for (i in 0 until count) {
                        // The interface field is overwritten on every pass, so after the loop it
                        // holds the last interface that was tried.
                        usbInterface = it.getInterface(i)
                        LogUtils.e("readcard", "interfaceClass=" + usbInterface?.interfaceClass)
                        if (usbInterface == null) {
                            listener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                            LogUtils.i("readcard", "getChannle----------->mUsbInterface == null")
                            return
                        }

                        usbInterface?.let { it1 ->
                            connection?.close()
                            connection = usbManager?.openDevice(it)
                            LogUtils.i("readcard", "openUSBDevice耗时:" + (SystemClock.elapsedRealtime() - startTime) + "ms")
                            // 打开USB设备
                            if (connection != null) {
                                // android5.0后设置当前使用接口
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) connection?.setInterface(
                                    usbInterface
                                )
                                // 获取USB设备接口，独占处理
                                if (connection!!.claimInterface(usbInterface, true)) {
                                    LogUtils.e("readcard", "endpointCount=" + it1.endpointCount)
                                    // If an interface has several endpoints in the same direction,
                                    // the last one of each direction wins.
                                    for (k in 0 until it1.endpointCount) {
                                        val ep = it1.getEndpoint(k)
                                        val endpointDirection = ep.direction
                                        val endpointType = ep.type
                                        if (endpointDirection == UsbConstants.USB_DIR_IN) {
                                            LogUtils.e("readcard", "endpointDirection=USB_DIR_IN")
                                            inEndpoint = ep
                                        } else if (endpointDirection == UsbConstants.USB_DIR_OUT) {
                                            LogUtils.e("readcard", "endpointDirection=USB_DIR_OUT")
                                            outEndpoint = ep
                                        }
                                    }
                                    // Success only sets the global flags and leaves the let block.
                                    // The code after it then queries the firmware version and
                                    // model name, and only then reports ININ_OK.
                                    if (inEndpoint != null && outEndpoint != null) {
                                        LogUtils.i("readcard", "设备初始化成功")
                                        val deviceId = DevicesUtils.getDeviceId(context)
                                        Constant.SNH = deviceId
                                        Constant.OPEN_USB = true
                                        // 初始化成功，继续读取设备信息
                                        return@deviceBlock
                                    } else {
                                        connection?.close()
                                        errorCode = StatusCode.USB_NOCHANNLE_CODE.code
                                        LogUtils.e("readcard", "usb通道打开失败")
                                    }
                                } else {
                                    // 没有找到 USB 设备接口
                                    connection?.close()
                                    errorCode = StatusCode.USB_NOINTERFACE_CODE.code
                                    LogUtils.e("readcard", "没有找到 USB 设备接口")
                                }
                            }
                        }
                    }
                    // Reached only when no interface produced both endpoints. The last recorded error
                    // is reported; returning here skips the device queries and sends no ININ_OK.
                    listener?.onResponse(errorCode)
                    return
                } else {
                    listener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                    LogUtils.i("readcard", "getChannle----------->interfaceCount <= 0")
                    return
                }

            } ?: return
            //获取固件版本号
            try {
                // The version reply must be at least 10 bytes long with 0x90 at index 9. The text
                // is taken from index 10 up to, but not including, the last byte. For a 20-byte
                // reply that is bytes 10 to 18.
                var v = ApduCodec.encode(
                    byteArrayOf(
                        0xA0.toByte(),
                        0x17
                    )
                )
                v =
                    sendAndReadSAM(v, 64, 100)
                if (v.size >= 10 && v[9] == 0x90.toByte()) {
                    v = v.copyOfRange(10, v.size - 1)
                    Constant.firmwareVersion = String(v)
                } else {
                    LogUtils.e("固件版本号读取失败:" + BytesUtils.bytesToHexString(v))
                }
                LogUtils.e("固件版本号:" + Constant.firmwareVersion)

                //获取设备型号名称
                val name = ApduCodec.encode(byteArrayOf(0xA0.toByte(), 0x18))
                // The model name is decoded the same way as the version and then trimmed. Failures
                // in either query are only logged and do not stop initialisation.
                var r = sendAndReadSAM(name, 64, 100)
                if (!(r.size >= 10 && r[9] == 0x90.toByte())) {
                    LogUtils.e("读设备型号名称失败:" + BytesUtils.bytesToHexString(r))
                } else {
                    r = r.copyOfRange(10, r.size - 1)
                    Constant.deviceName = String(r).trim()
                }
                LogUtils.e("设备型号名称:" + Constant.deviceName)
            } catch (e: Exception) {
            }
            // ININ_OK is sent even if both queries failed, because their exceptions are swallowed
            // by the inner try.
            listener?.onResponse(StatusCode.ININ_OK.code)
        } catch (e: Exception) {
            listener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取数据流异常" + e.message)
        }

    }

    /**
     *  发送数据
     */
    fun write(data: ByteArray): Int {
        // Sends the whole array, starting at offset 0.
        return write(data, 0,data.size)
    }
    /**
     *  发送数据
     */
    fun write(data: ByteArray, size: Int): Int {
        return write(data, 0,size)
    }

    /**
     * Returns the bulkTransfer byte count, or -1 when there is no OUT endpoint or no connection,
     * or when the transfer fails. Sends size bytes starting at offset.
     */
    fun write(data: ByteArray, offset: Int, size: Int): Int {
        var sendData = data
        if (offset > 0 || size != data.size) {
            sendData = sendData.copyOfRange(offset, offset + size)
        }

        var errorCount: Int
        if (null == outEndpoint) return -1
        // 发送数据
        errorCount = connection?.bulkTransfer(outEndpoint, sendData, sendData.size, 1000) ?: -1
        if (errorCount == -1) {
            LogUtils.i("readcard", "USB write error: " + errorCount + "   data: " + BytesUtils.bytesToHexString(sendData))
        } else {
            LogUtils.i("readcard", "USB write count: " + errorCount + "   data: " + BytesUtils.bytesToHexString(sendData))
            // A zero-length packet is sent after data that fills whole 64-byte packets, so that
            // the receiver can tell where the transfer ends. For example, a 128-byte write is
            // followed by an empty transfer, while a 100-byte write is not.
            if (sendData.size % 64 == 0) connection?.bulkTransfer(outEndpoint, byteArrayOf(), 0, 1000)
        }
        return errorCount
    }

    /**
     * 读一次
     */
    fun readUSBData(len: Int, outTime:Int=500): ByteArray {
        // A failed, empty or timed-out read returns an all-zero array of the requested length, so
        // callers cannot tell it apart from data that really is zeros.
        var retVal = ByteArray(len)
        try {
            val bytes = ByteArray(len)
            // 接收数据 从 in端点接收数据
            val readlength = connection?.bulkTransfer(inEndpoint, bytes, bytes.size, outTime) ?: -1
            // Only the bytes actually received are kept. For example, a 64-byte request that
            // receives 12 bytes returns 12 bytes.
            if (readlength > 0) {
                retVal = bytes.copyOfRange(0, readlength)
            }
        } catch (e: java.lang.Exception) {
            LogUtils.e("readcard", "readUSBData error: " + e.message)
        }
        return retVal
    }

    /**
     * 读帧一次读出，多次读（或有补充数据）取长，按帧长度截取并校验
     *
     * @param maxSize   预获取数据长度
     * @param timeOut   超时
     * @param readTime  起始时间
     */
    fun readSAM(
        maxSize: Int, timeOut: Int=1000, readTime: Long=SystemClock.elapsedRealtime()
    ): ByteArray {
        // Collects chunks until one whole frame has arrived or the timeout passes, then returns
        // that frame if ApduCodec accepts it. Every failure returns a zero-filled array of
        // maxSize, never null.
        try {
            val ret = ByteArray(maxSize)
            val baos = ByteArrayOutputStream()
            // packLen stays 0 until a chunk longer than 7 bytes is recognised as one of the two
            // frame types. Because of this, an unrecognised first chunk ends the loop straight
            // away.
            var packLen = 0
            while (true) {
                // Each attempt waits a third of the total timeout. With timeOut 1000, each attempt
                // waits 333 ms, and failed reads are retried until 1000 ms have passed since
                // readTime.
                val readlength = connection?.bulkTransfer(inEndpoint, ret, ret.size, timeOut/3) ?: -1
                if (readlength <= 0) {
                    if (SystemClock.elapsedRealtime() - readTime < timeOut) continue
                    LogUtils.i("readcard", "读取SAM数据失败, readlength: $readlength")
                    return ByteArray(maxSize)
                }
                val bw = ret.copyOfRange(0, readlength)
                // The frame length is bytes 5 and 6 as a big-endian count plus a 7-byte header.
                // For example, 0x00 and 0x0A give 10 + 7 = 17. The length is taken from the latest
                // chunk that is recognised as a frame start.
                if (readlength > 7) {
                    if (ApduCodec.hasSamHeader(bw) || ApduCodec.hasSamHeader(bw)) {
                        // 根据[5][6]计算整帧长度
                        packLen = ((ret[5].toInt() shl 8) and 0xffff) + (ret[6].toInt() and 0xff) + 7
                    }
                }

                baos.write(bw)
                // The loop stops once enough bytes have been collected for the expected frame, or
                // once the overall deadline has passed, whichever happens first.
                if (baos.size() >= packLen || SystemClock.elapsedRealtime() - readTime >= timeOut) break
            }

            val ret1: ByteArray? = if (baos.size() == packLen) {
                baos.toByteArray()
                    .let { if (ApduCodec.isValidFrame(it)) it else null }
            } else if (baos.size() > packLen) {
                val temp = baos.toByteArray()
                val copyOfRange = temp.copyOfRange(0, packLen)
                copyOfRange.let { if (ApduCodec.isValidFrame(it)) it else null }
            } else {
                null
            }
            baos.reset()
            baos.close()
            return ret1 ?: ByteArray(maxSize)

        } catch (e: java.lang.Exception) {
            LogUtils.e("readcard", "readSAM DATA error : ${e.message}")
            return ByteArray(maxSize)
        }
    }


    /**
     * 发送SAM数据并读取响应说据
     *
     * @return 接收到的数据
     */
    fun sendAndReadSAM(
        bytes: ByteArray, maxSize: Int, timeOut: Int, delay: Long = 0L
    ): ByteArray {
        //将数据发送给读卡器
        val writeLength = write(bytes, 0,bytes.size)

        // A failed write returns an empty array. This is different from readSAM's zero-filled
        // array, so callers can tell a failed send from a failed read.
        if (writeLength < 0) {
            return ByteArray(0)
        }
        // The optional pause gives the device time before the first read. The read buffer is never
        // smaller than 64 bytes.
        if (delay>0) Thread.sleep(delay)
        return readSAM(
            maxOf(maxSize, 64),
            timeOut
        )
    }

    @Synchronized
    fun sendAPDUWithReturn(apdu: ByteArray, outTime:Int=1000, isDelStatusCode:Boolean=false ): ByteArray? {
        // @Synchronized keeps each send and its read together, so that two threads cannot
        // interleave commands and consume each other's replies.
        val isSend = sendAPDU(apdu)
        return if (isSend == null) {
             null
        } else {
            readAPDUResponse(outTime, isDelStatusCode)
        }
    }

    /**
     * Releases the claimed interface before closing the connection. Exceptions are only printed.
     */
    fun close(){
        try {
            if (usbInterface != null && connection != null) {
                connection?.releaseInterface(usbInterface)
            }
            if (connection != null) {
                connection?.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /** ==================================== PRIVATE ========================================= **/

    /**
     * 发送APDU指令
     * 协议数据：本地协议
     *
     * @param apdu 需要写入的APDU指令
     */
    private fun sendAPDU(apdu: ByteArray): ByteArray? {
        // The APDU is placed after the prefix bytes 0x52 0x00 and packed into a frame. The packed
        // frame is returned as the success value, and null means the write returned -1.
        val result = ApduCodec.encode(byteArrayOf(0x52, 0x00) + apdu)
        // This write uses a fixed 400 ms timeout and does not use write(), so it never sends the
        // zero-length packet that write() adds for 64-byte multiples.
        val len = connection?.bulkTransfer(outEndpoint, result, result.size, 400) ?: -1
        if (len != null) {
            if (len == -1) {
                LogUtils.i("readcard", "usb写入APDU数据异常")
                return null
            }
        }
        return result
    }

    /**
     * 读取APDU报文
     * 协议数据：卡协议数据
     *
     * @param outTime      超时时间
     * @param isDelStatusCode 是否删除末尾 9000 状态码
     */
    fun readAPDUResponse(outTime: Int, isDelStatusCode: Boolean): ByteArray? {
        try {
            var readlength: Int
            // Each chunk must be a complete, valid frame of at most 3000 bytes. Its data part is
            // added to the output until the declared total length is reached.
            val buffer = ByteArray(3000)
            val baos = ByteArrayOutputStream()
            val startTime = SystemClock.elapsedRealtime()
            while (true) {
                // Reads are retried every third of outTime until outTime has passed since the call
                // began. At that point the method returns null.
                readlength = connection?.bulkTransfer(inEndpoint, buffer, buffer.size, outTime / 3) ?: -1
                if (readlength <= 0) {
                    if (SystemClock.elapsedRealtime() - startTime < outTime) continue
                    LogUtils.i("readcard", "usb读取APDU数据失败, readlength: $readlength")
                    return null
                }
                val frame = buffer.copyOfRange(0, readlength)
                LogUtils.w("readcard", "1--->读取APDU数据 ${BytesUtils.bytesToHexString(frame)}")
                // A single invalid frame, or a status byte other than 0x90 at index 9, aborts the
                // whole response with null.
                if (!ApduCodec.isValidFrame(frame)) {
                    //帧校验失败
                    return null
                }
                if (frame[9] != 0x90.toByte()) { //[9]
                    //状态码判断
                    LogUtils.i("readcard", "usb读取APDU数据错误状态码：${BytesUtils.bytesToHexString(frame.copyOfRange(7, 10))}")
                    return null
                }
                // The frame length is decoded from bytes 5 and 6 in the same way as in readSAM.
                // The payload is the part from byte 10 up to, but not including, the last frame
                // byte.
                val frameLen = ((frame[5].toInt() shl 8) and 0xffff) + (frame[6].toInt() and 0xff) + 7 //[5] [6]
                var payload = frame.copyOfRange(10, frameLen - 1) //跳过帧头及状态码
                // The first payload byte gives the total response length across all frames. The
                // second gives how many data bytes follow in this frame. For example, a dataLen of
                // 4 keeps payload bytes 2 to 5.
                val allLen = payload[0].toInt() and 0xff  //协议数据 总长度
                val dataLen = payload[1].toInt() and 0xff //协议数据中的 数据长度
                LogUtils.e("readcard", "2--->读取APDU数据 allLen: $allLen, dataLen: $dataLen ")

                payload = payload.copyOfRange(2, dataLen + 2) //读取数据  [2 : n]
                LogUtils.w("readcard", "3--->读取APDU数据 ${BytesUtils.bytesToHexString(payload)}")
                baos.write(payload)
                // The loop ends once the collected data reaches the total length from the first
                // byte of the latest payload, or once outTime has passed.
                if (baos.size() >= allLen || SystemClock.elapsedRealtime() - startTime >= outTime) break
            }

            // With stripping requested, a trailing 90 00 is removed only if it is present.
            // Otherwise the data is returned unchanged.
            if (isDelStatusCode) { // 删除 末尾 9000返回码
                if (baos.size() >= 2) {
                    val temp = baos.toByteArray()
                    if (temp[temp.size - 2] == 0x90.toByte() && temp[temp.size - 1] == 0x00.toByte()) {
                        return temp.copyOfRange(0, temp.size - 2)
                    }
                }
            }
            // Exceptions, such as a frame shorter than the indices read above, are logged and lead
            // to null.
            return baos.toByteArray()
        } catch (e: Exception) {
            LogUtils.i("readcard", "usb读取APDU数据异常" + e.message)
        }
        return null
    }

}
