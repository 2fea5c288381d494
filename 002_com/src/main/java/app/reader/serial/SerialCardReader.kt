/*
 * Drives an ID card reader over a serial port. initWithDevice checks and opens the device node,
 * queries the SAM and may send setup commands; startReading then starts a polling loop. Each poll
 * runs on one background executor, exchanging find, select and read commands through
 * SerialSamChannel and decoding replies with ApduCodec. Results and status reach the
 * ReadCardListener through a main-looper Handler. The loop re-arms itself with a delayed
 * EVENT_AUTO_FIND_CARD message after each poll, until readCardStop sets the stopped flag or the
 * port is closed.
 */
package app.reader.serial

import android.content.Context
import android.content.Intent
import android.nfc.Tag
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import app.card.CardReader
import app.passport.callback2.SerialSamChannel
import card.serial.io.ApduCodec
import com.vallerex.bean.IdCardData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.jni.IotUtils
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import java.io.File
import java.io.FileDescriptor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * 串口身份证读卡器（基于 SAM 串口协议的设备）。
 *
 * - [initWithDevice]：打开串口并配置设备
 * - [startReading]：启动定时轮询读卡
 * - [readCardStop]：停止轮询但保持端口打开
 * - [readCardReleaseDestory]：关闭串口
 *
 * 读卡状态与结果通过 [ReadCardListener] 回传。
 */
class SerialCardReader : CardReader {

    /**
     * Creating any instance sets the global reader type, so the most recently constructed reader
     * decides Constant.READCARD_TYPE.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.SAM_SERIALPORT
    }

    /**
     * Set by startReading and cleared by readCardStop; the handler calls it with safe calls, so
     * results that arrive after a stop go nowhere.
     */
    private var listener: ReadCardListener? = null

    /**
     * initWithDevice replaces this with a fresh channel after closing any open port; polling and
     * every isOpen check use whichever instance is current.
     */
    private var serialChannel: SerialSamChannel = SerialSamChannel()

    /**
     * Written by pollCard on the executor thread and read on the main thread when
     * EVENT_FIND_ID_CARD is handled; a later poll can overwrite it.
     */
    private var idCardData: IdCardData? = null

    // 串口读卡单线程执行器，避免 pollCard 阻塞主线程
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Future of the latest poll; scheduleCardPoll checks isDone on it, so at most one poll is
     * queued or running at a time.
     */
    @Volatile private var pendingTask: Future<*>? = null
    /**
     * Elapsed-realtime timestamp of the last successful select, passed to decodeIdCard along with
     * the read reply.
     */
    @Volatile private var lastFindTime: Long = 0

    // 停止标志：readCardStop 置 true 后，不再发起寻卡或重排队
    private var stopped = false

    // 检测串口可用时打开得到的文件描述符
    private var fileDescriptor: FileDescriptor? = null

    /**
     * Bound to the main looper, so every listener callback runs on the UI thread whichever thread
     * posted the message.
     */
    private val handler = Handler(Looper.getMainLooper(), object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            when (msg.what) {
                // Posted after each poll ends; it only submits the next poll, which applies its
                // own stop and overlap checks.
                EVENT_AUTO_FIND_CARD -> scheduleCardPoll()
                EVENT_FIND_ID_CARD -> {
                    // The local copy gives a stable reference for the null check, even if a
                    // background poll reassigns the field meanwhile.
                    val idCardData = idCardData
                    if (idCardData != null) {
                        listener?.onReadIDCardSuccess(idCardData)
                        LogUtils.i(
                            "STEPTIME",
                            "" + TurnsUtils.getIDCardShort(idCardData.id) +
                                " ， 头像bitmap是否正常：" + (idCardData.bitmap != null) +
                                ", 指纹数据长度：" + idCardData.fingerPrint.size +
                                "" + idCardData.distime
                        )
                        // 指纹数据处理（fingerPrintData 由 ApduCodec.encodeFingerprint 同步填充）
                        ReadCardUtils.idCardPhoto(idCardData, listener)
                    }
                }
                EVENT_FIND_IC_CARD -> {
                    val icNumber = msg.data.getString("icNumber")
                    listener?.onReadICCardSuccess(icNumber, StatusCode.CARD_IC.code)
                }
                EVENT_OHER_MSG -> {
                    // The keys "code" and "str" match the ones written by sendStatus.
                    val code = msg.data.getInt("code")
                    val str = msg.data.getString("str")
                    listener?.onReadCardState(code, str)
                }
            }
            // Every message counts as handled, including what values not listed above.
            return true
        }
    })

    /**
     * Message what codes shared by the background poll and the main-thread handler.
     */
    companion object {
        const val EVENT_FIND_IC_CARD = 1003
        const val EVENT_FIND_ID_CARD = 1002
        const val EVENT_AUTO_FIND_CARD = 1001
        const val EVENT_OHER_MSG = 1005
    }

    override fun initWithDevice(
        context: Context,
        appid: String,
        device: File,
        baudrate: Int,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        super.initWithDevice(context, appid, device, baudrate, ip, port, initListener)
        // A missing device node fails at once with ININ_FAILE, before any global settings are
        // written.
        if (!device.exists()) {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        // 设备参数写入内存
        if (ip.isNotEmpty() && port != 0) {
            // The server address is stored only when ip is non-empty and port is non-zero;
            // otherwise the earlier values are kept.
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = "" + ip
            SpManager.servicePort = port
        }
        Constant.SNH = appid
        // 设备号写入内存
        SpManager.deviceId = DevicesUtils.getDeviceId(context)
        SpManager.token = ""
        SpManager.appid = "" + appid
        // 重新链接读卡器，如果已经打开，先关，再开
        if (serialChannel.serialHelper.isOpen()) {
            // Closing the old port first lets initWithDevice be called again on the same instance.
            serialChannel.closePort()
        }
        // 打开串口驱动
        try {
            if (!device.canRead() || !device.canWrite()) {
                // 无读写权限时通过 su 修改设备节点权限
                try {
                    val su = Runtime.getRuntime().exec("/system/bin/su")
                    // Each single quote in the path becomes '\'' so the path stays one quoted
                    // shell argument; the trailing exit ends the su shell so waitFor can return.
                    val cmd = "chmod 666 '" + device.absolutePath.replace("'", "'\\''") + "'\n" + "exit\n"
                    su.outputStream.use { it.write(cmd.toByteArray()) }
                    // Init fails if su exits non-zero or the node is still not readable and
                    // writable; an exception thrown by exec is caught below and setup goes on to
                    // the open test.
                    if ((su.waitFor() != 0) || !device.canRead() || !device.canWrite()) {
                        Constant.OPEN_SERIALPORT = false
                        initListener.onResponse(StatusCode.ININ_FAILE.code)
                        return
                    }
                } catch (e: Exception) {
                }
            }
            try {
                // The port is test-opened through the native helper. A null descriptor fails init;
                // otherwise the descriptor is closed at once, because SerialSamChannel opens its
                // own connection below.
                val openSerialport =
                    IotUtils.openSerialport(context, device.absolutePath, baudrate, 0)
                fileDescriptor = openSerialport
                if (openSerialport == null) {
                    Constant.OPEN_SERIALPORT = false
                    initListener.onResponse(StatusCode.ININ_FAILE.code)
                    return
                } else {
                    IotUtils.closeSerialport(openSerialport)
                }
            } catch (e: Exception) {
            }
        } catch (e: Exception) {
        }
        // 第一步：初始化外接读卡设备
        serialChannel = SerialSamChannel()
        // 开启串口通信
        if (serialChannel.openPort(device.absolutePath, baudrate.toString())) {
            // Starts as the success message; if the SAM query replies, the reply's hex string is
            // appended.
            var code = StatusCode.ININ_OK.msg
            // 查询 SAM 信息
            val code1 = serialChannel.sendAndWaitReply(ApduCodec.CMD_GET_SAM_INFO, 500)
            // The reply needs at least 13 bytes with bytes 9 to 11 equal to 0x90, 0x05, 0x00
            // before byte 12 chooses a follow-up command.
            if (code1 != null && code1.size >= 13 && code1[9] == 0x90.toByte() && code1[10] == 0x05.toByte() && code1[11] == 0x00.toByte()) {
                if (code1[12] == 0x21.toByte()) {
                    if (Constant.samCode.size != 0) {
                        // 自备samCode
                        val samCommand = ByteArray(2 + Constant.samCode.size) {
                            when (it) {
                                0 -> {
                                    0x12.toByte()
                                }
                                1 -> {
                                    0xFD.toByte()
                                }
                                else -> {
                                    Constant.samCode[it - 2]
                                }
                            }
                        }
                        // The reply is ignored; init goes on either way.
                        serialChannel.sendAndWaitReply(ApduCodec.encode(samCommand), 300)
                    }
                }
                if (code1[12] == 0x10.toByte()) {
                    // When byte 12 is 0x10, CMD_FINGER_CLEAN is sent and its reply is ignored.
                    serialChannel.sendAndWaitReply(ApduCodec.CMD_FINGER_CLEAN, 500)
                }
            }
            if (code1 != null) {
                code = code + "" + BytesUtils.bytesToHexString(code1)
            }
            // OK is reported whenever openPort succeeded, even if the SAM query returned null or
            // did not match.
            initListener.onResponse(StatusCode.ININ_OK.code, code)
        } else {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
        }
    }

    /**
     * 启动读card（串口开启后轮询寻卡）。
     *
     * 串口轮询使用单线程 [executor] 异步执行，防止 `pollCard()` 同步阻塞主线程。
     * `handler` 绑定 Looper.getMainLooper()，回调在主线程执行。
     */
    override fun startReading(context: Context, readCardListener: ReadCardListener) {
        super.startReading(context, readCardListener)
        this.listener = readCardListener
        // Clearing the flag before the first poll lets a reader stopped by readCardStop start
        // again.
        stopped = false
        sendStatus(
            StatusCode.FIND_CARD_START.code,
            StatusCode.FIND_CARD_START.msg
        )
        scheduleCardPoll()
    }

    /**
     * 异步调度一次寻卡轮询：
     * - 上一次轮询仍在执行，跳过本次（防止任务重复堆积）
     * - 在后台线程执行，不阻塞 UI 线程
     * - 执行完毕后再发起下一次 [EVENT_AUTO_FIND_CARD] 定时
     * - readCardStop 或串口关闭后不再排队
     */
    fun scheduleCardPoll() {
        // readCardStop 或串口关闭后直接返回，不再排队
        if (stopped || !serialChannel.serialHelper.isOpen()) return
        // If the previous poll is still running, this call does nothing.
        val prev = pendingTask
        if (prev != null && !prev.isDone) return
        // Exceptions from pollCard become READCARD_FAILE. The finally block reschedules while the
        // port is open and not stopped, so a failed poll does not end the loop, and removeMessages
        // keeps two timers from running at once.
        pendingTask = executor.submit(Runnable {
            try {
                pollCard()
            } catch (e: Exception) {
                sendStatus(
                    StatusCode.READCARD_FAILE.code,
                    StatusCode.READCARD_FAILE.msg
                )
            } finally {
                // 读卡器还在，就继续下一轮；若 readCardStop 置 stopped 后，不再重排队
                if (serialChannel.serialHelper.isOpen() && !stopped) {
                    // 残留的定时消息要清掉，防止重复排队
                    handler.removeMessages(EVENT_AUTO_FIND_CARD)
                    // The next poll starts 1000 ms after this one finishes, not at a fixed rate.
                    handler.sendEmptyMessageDelayed(
                        EVENT_AUTO_FIND_CARD,
                        1000
                    )
                }
            }
        })
    }

    /**
     * Each exchange waits up to 500 ms. A null, short (under 10 bytes) or mismatched reply at byte
     * 9 returns with no status, and the next timer tick retries.
     */
    fun pollCard() {
        // 连续两次寻卡，再选卡
        val code1 = serialChannel.sendAndWaitReply(ApduCodec.CMD_FIND_CARD, 500)
        // 判断寻卡是否成功
        if (code1 == null || code1.size < 10 || code1[9] != 0x9f.toByte()) return
        // Find must pass twice in a row before select is attempted.
        val code2 = serialChannel.sendAndWaitReply(ApduCodec.CMD_FIND_CARD, 500)
        // 判断寻卡是否成功
        if (code2 == null || code2.size < 10 || code2[9] != 0x9f.toByte()) return
        val code3 = serialChannel.sendAndWaitReply(ApduCodec.CMD_SELECT_CARD, 500)
        // 判断选卡是否成功
        if (code3 == null || code3.size < 10 || code3[9] != 0x90.toByte()) return

        lastFindTime = SystemClock.elapsedRealtime()
        sendStatus(
            StatusCode.FIND_CARD_SUCCESS.code,
            StatusCode.FIND_CARD_SUCCESS.msg
        )

        // 读卡apdu指令
        val rc = if (Constant.decodeImageType.codeTypeName.contains("Finger")) {
            // When decodeImageType's name contains "Finger", the encoded bytes 0x30, 0x10 are
            // sent; otherwise the default block read command is used.
            ApduCodec.encode(byteArrayOf(0x30, 0x10))
        } else {
            ApduCodec.readBlockCommand
        }
        // The read allows up to 2000 ms, longer than the 500 ms find and select steps.
        val read = serialChannel.receiveUntilLength(rc, 2000)

        // The suffixes "03" here and "04" below tell read-reply failure apart from decode failure
        // in the status text.
        if (read == null || read.size < 10 || read[9] != 0x90.toByte()) {
            sendStatus(
                StatusCode.READCARD_FAILE.code,
                StatusCode.READCARD_FAILE.msg + "03"
            )
            return
        }

        // 第四步：获取身份证信息
        val rcByte = read
        idCardData = ApduCodec.decodeIdCard(rcByte, lastFindTime)
        if (idCardData != null) {
            sendStatus(
                StatusCode.READCARD_SUCCESS.code,
                StatusCode.READCARD_SUCCESS.msg
            )
            // The fingerprint is encoded on the background thread before the message is posted, so
            // the handler sees fingerPrintData already filled.
            if (idCardData!!.fingerPrint.size != 0) {
                idCardData!!.fingerPrintData = ApduCodec.encodeFingerprint(idCardData!!.fingerPrint)
            }
            // The message carries no data; the handler reads idCardData directly.
            handler.sendEmptyMessage(EVENT_FIND_ID_CARD)
        } else {
            sendStatus(
                StatusCode.READCARD_FAILE.code,
                StatusCode.READCARD_FAILE.msg + "04"
            )
        }
    }

    /**
     * Can be called from any thread. It logs the text, then posts EVENT_OHER_MSG with the code and
     * text in a Bundle for the main-thread handler.
     */
    fun sendStatus(code: Int, msg: String) {
        LogUtils.i("readcard", "" + msg)
        handler.obtainMessage().apply {
            what = EVENT_OHER_MSG
            val bundle = Bundle()
            bundle.putInt("code", code)
            bundle.putString("str", msg)
            this.data = bundle
            handler.sendMessage(this)
        }
    }

    /**
     * Drops the listener and removes every queued handler message, including pending results and
     * status. The port stays open. A poll already on the executor still finishes, but its finally
     * block sees stopped and does not reschedule.
     */
    override fun readCardStop() {
        listener = null
        stopped = true
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * After the port closes, scheduleCardPoll returns early on its isOpen check, so polling cannot
     * resume until initWithDevice reopens it.
     */
    override fun readCardReleaseDestory() {
        Constant.OPEN_SERIALPORT = false
        try {
            if (serialChannel.serialHelper.isOpen()) {
                serialChannel.closePort()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * This and the overrides below only forward to CardReader, adding nothing specific to the
     * serial reader.
     */
    override fun init(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        super.init(context, appid, ip, port, initListener)
    }

    override fun readCardWithIntent(
        context: Context,
        intent: Intent,
        readCardListener: ReadCardListener
    ) {
        super.readCardWithIntent(context, intent, readCardListener)
    }

    override fun readCardWithTag(
        context: Context,
        tag: Tag,
        readCardListener: ReadCardListener
    ) {
        super.readCardWithTag(context, tag, readCardListener)
    }

    override fun startAutoReading(
        context: Context,
        readCardListener: ReadCardListener
    ) {
        super.startAutoReading(context, readCardListener)
    }

    override fun readPassportWithIntent(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener,
    ) {
        super.readPassportWithIntent(
            context,
            intent,
            documentNumberStr,
            dateOfBirthStr,
            dateOfExpiryStr,
            readCardListener
        )
    }

    override fun readPassportWithTag(
        context: Context,
        tag: Tag,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener,
    ) {
        super.readPassportWithTag(
            context,
            tag,
            documentNumberStr,
            dateOfBirthStr,
            dateOfExpiryStr,
            readCardListener
        )
    }

    override fun readCanWithIntent(
        context: Context,
        intent: Intent,
        canNumber: String,
        readCardListener: ReadCardListener,
    ) {
        super.readCanWithIntent(context, intent, canNumber, readCardListener)
    }

    override fun readCanWithTag(
        context: Context,
        tag: Tag,
        canNumber: String,
        readCardListener: ReadCardListener,
    ) {
        super.readCanWithTag(context, tag, canNumber, readCardListener)
    }

}
