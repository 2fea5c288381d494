/*
 * Manages one USB reader for a SAM card. findDevice scans the attached devices for a fixed vendor
 * and product pair, requestPermission asks for access, and openChannel opens the device, claims an
 * interface and records its IN and OUT endpoints. Every setup outcome is reported as a status code
 * through listener, so callers should set listener before calling findDevice. Once the channel is
 * open, sendCommandData and startCommandData push a 64-byte command over control transfers, and
 * readSamResponse collects the reply frame. All steps share the singleton's device, interface and
 * connection fields, so commands only reach the card after openChannel has succeeded.
 */
package app.passport.callback2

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
import androidx.annotation.RequiresApi
import card.serial.io.ApduCodec
import com.vallerex.constants.Constant
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * USB SAM 卡读卡器统一管理类（单例）
 * 用于查找设备、申请权限、打开通道和基础通讯
 */
class UsbSamReader {

    /**
     * Set by findDevice on a match, or replaced by the argument passed to openChannel.
     */
    private var usbDevice: UsbDevice? = null
    @Volatile
    var usbInterface: UsbInterface? = null
    @Volatile
    private var inEndpoint: UsbEndpoint? = null
    @Volatile
    private var outEndpoint: UsbEndpoint? = null
    @Volatile
    var connection: UsbDeviceConnection? = null
    private var usbManager: UsbManager? = null

    /**
     * Receives every setup status code. When it is null, outcomes are only logged.
     */
    var listener: InitListener? = null

    /**
     * An attached device is accepted only when both its vendor id and its product id equal these
     * values.
     */
    var samUsbVid = Constant.SAM_USB_VID
    var samUsbPid = Constant.SAM_USB_PID

    companion object {
        private const val TAG = "readcard"
        private const val ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"
        /**
         * Timeout in milliseconds for every outgoing control transfer. It does not depend on the
         * timeout the caller passes.
         */
        private const val REQ_TIMEOUT = 5000
        private const val REQ_GET_ANSWER_RESET = 0x09
        /**
         * Under the USB specification, 0xA1 and 0x21 are bmRequestType values for class-specific
         * requests to an interface: 0xA1 is device-to-host and 0x21 is host-to-device.
         */
        private const val REQ_TYPE_IN = 0xA1
        private const val REQ_TYPE_OUT = 0x21
        private const val READ_BUFFER_SIZE = 4096
        /**
         * A single shared reader created on first access. SYNCHRONIZED ensures that concurrent
         * first calls build only one instance.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { UsbSamReader() }
    }

    /**
     * 查找 USB 设备
     */
    fun findDevice(context: Context) {
        try {
            LogUtils.i(TAG, "findDevice 1")

            usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            if (usbManager == null) {
                listener?.onResponse(StatusCode.USB_NOSERVICE_CODE.code)
                LogUtils.e(TAG, "no usb service.....")
                return
            }

            val devices = usbManager?.deviceList
            if (devices == null) {
                listener?.onResponse(StatusCode.USB_NODEVICE_CODE.code)
                LogUtils.e(TAG, "devices == null")
                return
            }

            LogUtils.e(TAG, "SAM_USB_VID=1024,SAM_USB_PID=50010")

            // The first matching device wins. Permission is requested for it, and the scan then
            // stops.
            for (device in devices.values) {
                LogUtils.e(TAG, "vendorId=${device.vendorId},productId=${device.productId}")
                if (device.vendorId != samUsbVid || device.productId != samUsbPid) {
                    continue
                }
                usbDevice = device
                requestPermission(context)
                return
            }

            // The NOREADCARD code is reached only when no attached device matched both ids.
            listener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
            LogUtils.i(TAG, "没有读卡设备")
        } catch (e: Exception) {
            listener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e(TAG, "获取设备异常" + e.message)
        }
    }

    /**
     * 申请 USB 权限
     */
    fun requestPermission(context: Context) {
        // Stays true when access is already granted, and the channel then opens at once. Otherwise
        // the system shows a permission dialog and its answer arrives later as an
        // ACTION_USB_PERMISSION broadcast, so this method does not open the channel itself on that
        // path.
        var hasPermission = true
        if (usbManager != null && !usbManager!!.hasPermission(usbDevice)) {
            hasPermission = false
            // From Android 12, a PendingIntent must declare its mutability. FLAG_MUTABLE is passed
            // there so the system can add the device and grant extras.
            val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(
                    context, 0,
                    Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
                    PendingIntent.FLAG_MUTABLE
                )
            } else {
                PendingIntent.getBroadcast(
                    context, 0,
                    Intent(ACTION_USB_PERMISSION), 0
                )
            }

            usbManager?.requestPermission(usbDevice, pendingIntent)
        }

        if (hasPermission) {
            openChannel(context, null)
        }
    }

    /**
     * 打开 USB 通道
     */
    fun openChannel(context: Context, usbDev: UsbDevice?) {
        try {
            LogUtils.i(TAG, "getChannle----------->")

            // A non-null argument overrides the stored device. Null keeps the device chosen by
            // findDevice.
            usbDev?.let { usbDevice = it }

            if (usbDevice == null) {
                listener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                LogUtils.i(TAG, "getChannle----------->mUsbDevice == null")
                return
            }

            val openStart = SystemClock.elapsedRealtime()
            usbDevice?.let { device ->
                val interfaceCount = device.interfaceCount
                LogUtils.e(TAG, "interfaceCount=${interfaceCount}")
                if (interfaceCount <= 0) {
                    listener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                    LogUtils.i(TAG, "getChannle----------->interfaceCount <= 0")
                    return
                }

                // Interfaces are tried in order. The first interface that yields both an IN and an
                // OUT endpoint ends the method with ININ_OK. A failure on one interface reports a
                // code and moves on to the next, so the listener may receive several failure codes
                // before a success.
                for (i in 0 until interfaceCount) {
                    usbInterface = device.getInterface(i)
                    LogUtils.e(TAG, "interfaceClass=${usbInterface?.interfaceClass}")

                    if (usbInterface == null) {
                        listener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                        LogUtils.i(TAG, "getChannle----------->mUsbInterface == null")
                        return
                    }

                    usbInterface?.let { iface ->
                        connection?.close()
                        connection = usbManager?.openDevice(usbDevice)
                        LogUtils.i(TAG, "openUSBDevice耗时:${SystemClock.elapsedRealtime() - openStart}ms")

                        connection?.let { conn ->
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                conn.setInterface(usbInterface)
                            }

                            // Passing true forces the claim, detaching any kernel driver that
                            // holds the interface.
                            if (conn.claimInterface(usbInterface, true)) {
                                LogUtils.e(TAG, "endpointCount=${iface.endpointCount}")

                                inEndpoint = null
                                outEndpoint = null
                                // If several endpoints share a direction, the last one listed is
                                // kept.
                                for (j in 0 until iface.endpointCount) {
                                    val endpoint = iface.getEndpoint(j)
                                    val direction = endpoint.direction
                                    val type = endpoint.type

                                    if (direction == UsbConstants.USB_DIR_IN) {
                                        LogUtils.e(TAG, "endpointDirection=USB_DIR_IN")
                                        inEndpoint = endpoint
                                    } else if (direction == UsbConstants.USB_DIR_OUT) {
                                        LogUtils.e(TAG, "endpointDirection=USB_DIR_OUT")
                                        outEndpoint = endpoint
                                    }
                                }

                                // On success, shared flags in Constant are set before ININ_OK is
                                // reported, so other code sees an open USB channel.
                                if (inEndpoint != null && outEndpoint != null) {
                                    LogUtils.i(TAG, "设备初始化成功")
                                    Constant.SNH = DevicesUtils.getDeviceId(context)
                                    Constant.OPEN_USB = true
                                    listener?.onResponse(StatusCode.ININ_OK.code)
                                    return
                                } else {
                                    conn.close()
                                    connection = null
                                    listener?.onResponse(StatusCode.USB_NOCHANNLE_CODE.code)
                                    LogUtils.e(TAG, "usb通道打开失败")
                                }
                            } else {
                                conn.close()
                                listener?.onResponse(StatusCode.USB_NOINTERFACE_CODE.code)
                                LogUtils.e(TAG, "没有找到 USB 设备接口")
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            listener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e(TAG, "获取数据流异常" + e.message)
        }
    }

    /**
     * 读取 SAM 响应
     */
    @RequiresApi(18)
    fun readSamResponse(len: Int, timeout: Int, begintime: Long): ByteArray {
        // Collects reply chunks until a full frame has arrived or until timeout milliseconds have
        // passed since begintime. A successful read returns exactly one frame; any other outcome
        // returns len zero bytes.
        try {
            val out = ByteArrayOutputStream()
            val usbBuffer = ByteArray(READ_BUFFER_SIZE)
            var packetCount = 0
            var expectedPacketLength = 0
            var readL: Int

            // The do-while always makes at least one transfer. If the first chunk has no
            // recognised header, expectedPacketLength stays 0 and the loop ends after that single
            // read.
            do {
                // Each transfer may wait timeout/3 milliseconds. For example, a timeout of 1000
                // gives 333 ms per transfer, which leaves room for about three attempts within the
                // overall limit.
                readL = connection?.controlTransfer(
                    REQ_TYPE_IN, 0x01, 0x01, 0,
                    usbBuffer, 0, READ_BUFFER_SIZE, timeout / 3
                ) ?: -1
                LogUtils.e(TAG, "-------------end readSAM ----- readL: $readL")

                if (readL > 0) {
                    out.write(usbBuffer, 0, readL)
                    packetCount++

                    if (packetCount == 1 && ApduCodec.hasSamHeader(usbBuffer)) {
                        // Bytes 5 and 6 hold a big-endian payload length, and 7 header bytes are
                        // added to it. For example, 0x01 and 0x02 give 258 + 7 = 265 expected
                        // bytes.
                        val payloadLen = ((usbBuffer[5].toInt() shl 8) and 0xFFFF) + (usbBuffer[6].toInt() and 0xFF)
                        expectedPacketLength = payloadLen + 7
                    }
                }
            } while (out.size() < expectedPacketLength && SystemClock.elapsedRealtime() - begintime < timeout)

            val rawData = out.toByteArray()
            // Extra bytes read beyond the declared frame length are dropped by copyOfRange.
            if (out.size() >= expectedPacketLength && ApduCodec.isValidFrame(rawData)) {
                val completePacket = rawData.copyOfRange(0, expectedPacketLength)
                LogUtils.e(TAG, "readSAM DATA : ${BytesUtils.bytesToHexString(completePacket)}")
                return completePacket
            } else {
                LogUtils.e(TAG, "未读取到符合SAM数据格式 readL: $readL")
                if (readL > 0) {
                    LogUtils.e(TAG, "readSAM DATA : ${BytesUtils.bytesToHexString(rawData.copyOfRange(0, readL))}")
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "readSAM DATA error : ${e.message}")
        }
        // Every failure path, including exceptions, returns a zero-filled array of len bytes
        // rather than null.
        return ByteArray(len)
    }

    /** Writes a whole SAM [frame] and returns the reply frame read within [timeout] ms. */
    @Synchronized
    @RequiresApi(18)
    fun writeAndRead(frame: ByteArray, len: Int, timeout: Int): ByteArray {
        val bytes = frame.copyOf(maxOf(64, frame.size))
        connection?.controlTransfer(REQ_TYPE_OUT, REQ_GET_ANSWER_RESET, 0x02, usbInterface!!.id, bytes, bytes.size, REQ_TIMEOUT)
        return readSamResponse(len, timeout, SystemClock.elapsedRealtime())
    }

    /**
     * 发送命令数据
     */
    @Synchronized
    @RequiresApi(18)
    fun sendCommandData(
        apdu: ByteArray,
        timeout: Int = 1000,
        isContactless: Boolean = false
    ): ByteArray? {
        // The wrapped frame must fit into 64 bytes, or System.arraycopy throws.
        val dataToSend = ApduCodec.encode(apdu)
        val EP0BUFSIZE = 64
        val bytes = ByteArray(EP0BUFSIZE)
        System.arraycopy(dataToSend, 0, bytes, 0, dataToSend.size)

        LogUtils.w(TAG, "usb写入APDU数据 ${BytesUtils.bytesToHexString(dataToSend)}")

        // The whole zero-padded 64-byte buffer is always sent, addressed to the claimed interface
        // id. This requires openChannel to have set usbInterface first.
        val bytesWritten = connection?.controlTransfer(
            REQ_TYPE_OUT, REQ_GET_ANSWER_RESET, 0x02,
            usbInterface!!.id, bytes, EP0BUFSIZE, REQ_TIMEOUT
        ) ?: -1

        // resultBuffer only marks whether the write succeeded. Its contents are not used
        // afterwards.
        val resultBuffer = if (bytesWritten == -1) {
            LogUtils.i(TAG, "usb写入APDU数据异常")
            null
        } else {
            dataToSend
        }

        if (resultBuffer == null) return null

        // The reply is read with the caller's timeout, measured from this moment.
        val responseBuffer = readSamResponse(4096, timeout, SystemClock.elapsedRealtime())
        val parsed = ApduCodec.parseFrame(responseBuffer) ?: return null

        // A reply shorter than 2 bytes cannot carry a status word, so it is returned unchanged.
        if (parsed.second.size < 2) return parsed.second

        // 去掉末尾的状态字 90 00
        if (isContactless) {
            val sw1 = parsed.second[parsed.second.size - 2]
            val sw2 = parsed.second[parsed.second.size - 1]

            if (sw1 == 0x90.toByte() && sw2 == 0x00.toByte()) {
                return parsed.second.copyOfRange(0, parsed.second.size - 2)
            }
        }
        return parsed.second
    }

    /**
     * 开始命令数据
     */
    @Synchronized
    fun startCommandData(
        bytes: ByteArray,
        bufSize: Int,
        delayTime: Int,
        timestart: Long = 0
    ): ByteArray {
        // This stays -1 when outEndpoint is null. In that case nothing is sent, and an empty array
        // is returned.
        var bytesWritten = -1

        outEndpoint?.let {
            val EP0BUFSIZE = 64
            val buffer = ByteArray(EP0BUFSIZE)
            System.arraycopy(bytes, 0, buffer, 0, bytes.size)
            bytesWritten = connection?.controlTransfer(
                REQ_TYPE_OUT, REQ_GET_ANSWER_RESET, 0x02,
                usbInterface!!.id, buffer, EP0BUFSIZE, REQ_TIMEOUT
            ) ?: -1

            if (bytesWritten == -1) {
                LogUtils.i(TAG, "USB write error: $bytesWritten   data: ${BytesUtils.bytesToHexString(bytes)}")
            } else {
                LogUtils.i(TAG, "USB write count: $bytesWritten   data: ${BytesUtils.bytesToHexString(bytes)}")
            }
        }

        val result = if (bytesWritten < 0) {
            ByteArray(0)
        } else {
            // A positive timestart is used as a pause in milliseconds before the reply is read.
            if (timestart > 0) Thread.sleep(timestart.toLong())
            // delayTime is the overall read timeout. At least 64 zero bytes come back if no valid
            // frame arrives.
            readSamResponse(max(bufSize, 64), delayTime, SystemClock.elapsedRealtime())
        }

        return result
    }
}
