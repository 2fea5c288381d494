/*
 * Reads a passport over a serial port. Initialization prepares the device node, checks it with a
 * native open, and then opens it through the shared SerialManager. Each read request stores the
 * document number and dates, answers from the cached passportData when local caching matches, and
 * otherwise submits a start task to the executor. The start task arms a three-second find-card
 * timeout on mainHandler, installs a receive listener and sends two init commands. The listener,
 * the timeout and the stop calls coordinate through stopRequested, cardFound and readTask, while
 * decoding exchanges APDUs through transceive.
 */
package app.passport.templates.task

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import talvadex.read.TalvadexReader
import app.card.reader2.ApduTemplates
import app.card.reader2.CardReader
import app.idcard.socket.SocketManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.jni.IotUtils
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.serial.SerialManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import java.io.File
import java.io.FileDescriptor

/**
 * The class is its own ApduTransceiver, so readPassport(this) in startReading sends every command
 * through transceive to CardReader.
 */
class DkPassportReader : TalvadexReader(), TalvadexReader.ApduTransceiver {

    init {
        // This runs on construction, so creating any instance switches the global read type.
        Constant.READCARD_TYPE = ReadCardType.SERIALPORT_DK_PASSPORT
    }

    override val logTag = "ReadCardPortDKPassport"
    val serialManager: SerialManager = CardReader.initApdu.serialManager
    /**
     * The timeout task reads this on the main-handler thread, so other threads' writes must be
     * visible there.
     */
    @Volatile var cardFound = false
    var fileDescriptor: FileDescriptor? = null

    override fun initWithDevice(
        context: Context,
        appid: String,
        device: File,
        baudrate: Int,
        ip: String,
        port: Int,
        initListener: InitListener,
    ) {
        // Socket settings are stored only when both values are given; ip "" with port 9000 leaves
        // the previous settings in place.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        Constant.SNH = appid
        SpManager.deviceId = DevicesUtils.getDeviceId(context)
        SpManager.appid = appid

        // An already open manager is closed first, so the final open uses the new path and baud
        // rate.
        if (serialManager.isOpen) serialManager.close()

        // 权限检查本身抛异常时，跳过提权和串口预检，直接打开串口
        var canRw: Boolean? = null
        // If the permission check throws, canRw stays null and both chmod and the native check are
        // skipped.
        try {
            canRw = device.canRead() && device.canWrite()
        } catch (_: Exception) {
        }
        if (canRw != null) {
            if (!canRw) {
                try {
                    // Success needs su to exit with 0 and the node to be readable and writable
                    // afterwards. Otherwise init fails, but an exception from su falls through to
                    // the native check.
                    val su = Runtime.getRuntime().exec("/system/bin/su")
                    val cmd = "chmod 666 ${device.absolutePath}" + "\n" + "exit\n"
                    su.outputStream.use { it.write(cmd.toByteArray()) }
                    if (su.waitFor() == 0 && device.canRead() && device.canWrite()) {
                        // 权限放开
                    } else {
                        Constant.OPEN_SERIALPORT = false
                        initListener.onResponse(StatusCode.ININ_FAILE.code)
                        return
                    }
                } catch (_: Exception) {
                }
            }

            try {
                // A null descriptor fails init. A valid one is closed at once so that
                // serialManager can open the same device next.
                val descriptor = IotUtils.openSerialport(context, device.absolutePath, baudrate, 0)
                fileDescriptor = descriptor
                if (descriptor == null) {
                    Constant.OPEN_SERIALPORT = false
                    initListener.onResponse(StatusCode.ININ_FAILE.code)
                    return
                }
                IotUtils.closeSerialport(descriptor)
            } catch (_: Exception) {
            }
        }

        // The outcome of this open alone decides whether the listener gets ININ_OK or ININ_FAILE.
        if (serialManager.open(device.absolutePath, baudrate.toString())) {
            initListener.onResponse(StatusCode.ININ_OK.code)
        } else {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
        }
    }

    override fun readPassportWithIntent(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener,
    ) {
        // An exception thrown synchronously by startTask is reported as READCARD_FAILE with its
        // message.
        super.readPassportWithIntent(context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
        try {
            this.documentNumber = documentNumberStr
            this.dateOfBirth = dateOfBirthStr
            this.dateOfExpiry = dateOfExpiryStr
            this.readCardListener = readCardListener
            startTask()
        } catch (e: Exception) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
        }
    }

    override fun startReading() {
        try {
            // Any decoding exception becomes a single READCARD_FAILE report instead of propagating
            // to the executor.
            readPassport(this@DkPassportReader)
        } catch (e: Exception) {
            LogUtils.e(logTag, "解码异常:1 ---> ${e.message}")
            reportStatus(StatusCode.READCARD_FAILE.code, "解码异常")
        }
    }

    override fun readCardStop() {
        super.readCardStop()
        // Removing all handler callbacks drops a pending find-card timeout. Setting stopRequested
        // makes the receive listener ignore later frames.
        mainHandler.removeCallbacksAndMessages(null)
        stopRequested = true
        readCardListener = null
        SocketManager.closeSocket()
        LogUtils.i(logTag, "读卡关闭")
        if (readTask != null && !readTask!!.isDone) readTask!!.cancel(true)
    }

    /**
     * Unlike readCardStop, this drops the cache and closes the port, so a later read reports a
     * serial-port failure until initWithDevice runs again.
     */
    override fun readCardReleaseDestory() {
        passportData = null
        readCardListener = null
        Constant.OPEN_SERIALPORT = false
        if (readTask != null && !readTask!!.isDone) readTask!!.cancel(true)
        serialManager.close()
    }

    override fun transceive(byteArray: ByteArray, timeout: Int): ByteArray? {
        return CardReader.initApdu.sendRaw(byteArray, timeout)
    }

    fun startTask() {
        try {
            stopRequested = false
            LogUtils.i(logTag, "开启任务")
            if (stopRequested) return
            searchCard()
        } catch (e: Exception) {
            SocketManager.closeSocket()
            reportStatus(StatusCode.READCARD_FAILE.code, StatusCode.UNKONW_ERROR.msg + StatusCode.UNKONW_ERROR.code)
        }
    }

    fun searchCard() {
        // An unfinished earlier task is cancelled so that only one search runs at a time.
        if (readTask != null && !readTask!!.isDone) readTask!!.cancel(true)
        SocketManager.closeSocket()

        reportStatus(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
        if (!serialManager.isOpen) {
            reportStatus(StatusCode.READCARD_FAILE.code, "串口开启异常，请检查设备" + StatusCode.USB_NOINTERFACE_CODE.code)
            return
        }

        startTime = SystemClock.elapsedRealtime()
        if (Constant.isOpenLocalCache) {
            // A cache hit needs all three inputs to match. The duration is near zero because
            // startTime was just set, and the serial port is never touched.
            if (passportData?.documentNumber == documentNumber && passportData?.dateOfBirth == dateOfBirth && passportData?.dateOfExpiry == dateOfExpiry) {
                passportData?.duration = SystemClock.elapsedRealtime() - startTime
                reportStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                mainHandler.sendEmptyMessage(1001)
                stopRequested = true
                return
            }
        }

        // Both fields are cleared before submitting, so the timeout starts from a not-found state.
        mainHandler.removeCallbacksAndMessages(this)
        cardFound = false
        passportData = null
        readTask = executor.submit(ReaderStartTask(this))
    }

    class ReaderStartTask(val reader: DkPassportReader) : Runnable {
        override fun run() {
            val r = reader
            // 3 秒监控找卡超时
            r.mainHandler.postAtTime(FindCardTimeoutTask(this), r, SystemClock.uptimeMillis() + 3000)

            // 设置数据回调
            r.serialManager.setOnReceiveDataListener(ReceiveDataListener(this))

            // 间隔 100ms 发送两条指令
            r.serialManager.send(ApduTemplates.macInitAlt)
            // This sleep blocks the executor thread, not the main thread.
            Thread.sleep(100)
            r.serialManager.send(ApduTemplates.macInitBytes)
        }
    }

    class ReceiveDataListener(val startTask: ReaderStartTask) : SerialManager.onReceiveDataListener {
        override fun OnReceiverData(line: String?, bytes: ByteArray?) {
            val o = startTask.reader
            // Frames that arrive after a stop, or that are empty, are ignored.
            if (o.stopRequested) return
            if (bytes == null || bytes.isEmpty()) return

            LogUtils.i(o.logTag, "收到数据:${BytesUtils.bytesToHexString(bytes)}")

            // A three-byte frame with exactly this hex ends the session silently, with no status
            // report.
            if (bytes.size == 3 && BytesUtils.bytesToHexString(bytes) == "AA01EA") {
                o.stopRequested = true
                return
            }

            // 识别到卡通知：AA .. 01 .. 04/03
            if (bytes.size > 4 && bytes[0] == 0xAA.toByte() && bytes[2] == 0x01.toByte() && (bytes[3] == 0x04.toByte() || bytes[3] == 0x03.toByte())) {
                // Each matching frame submits a new task and replaces readTask, so stop calls
                // cancel only the newest one. A frame of at least 5 bytes shaped like AA xx 01 04
                // qualifies, but a 4-byte frame does not.
                o.readTask = o.executor.submit(CardSearchTask(o))
            }
        }
    }

    class FindCardTimeoutTask(val startTask: ReaderStartTask) : Runnable {
        override fun run() {
            val r = startTask.reader
            // This runs 3000 ms after the start task posts it. It reports two failures and sets
            // stopRequested so that later card notifications are ignored.
            if (!r.cardFound) {
                r.reportStatus(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                r.reportStatus(StatusCode.READCARD_FAILE.code, StatusCode.FIND_CARD_FAIL.msg)
                r.stopRequested = true
            }
        }
    }
}
