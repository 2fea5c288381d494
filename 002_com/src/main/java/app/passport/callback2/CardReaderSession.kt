/*
 * Drives a card reader attached over a serial port, covering second-generation ID cards, passports
 * and bank cards. initWithDevice makes the device readable and writable and test-opens it
 * natively, then opens a SerialSamChannel. startReading or readPassportWithIntent sets the mode
 * and listener and calls scheduleFindCard, which runs one polling task at a time on a single
 * worker thread. Each card type is then routed to its own read method. Results and states are
 * posted to a main-looper Handler as message codes, so listener callbacks run on the main thread.
 * The worker and the handler share the stopped, passportMode, listener, idCardData and
 * passportData fields.
 */
package app.passport.callback2

import android.content.Context
import android.content.Intent
import android.nfc.Tag
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.card.ContextHolder
import app.card.CardReader
import card.serial.io.ApduCodec
import com.vallerex.bean.TalvaDexData
import com.vallerex.bean.IdCardData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.talvadex.TalvaDexUtil
import com.vallerex.jni.IotUtils
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.nfc.bank.PBOCUtil
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import java.io.File
import java.io.FileDescriptor
import java.util.concurrent.Executors
import java.util.concurrent.Future
import net.sf.scuba.smartcards.sam.SAMCardService

/**
 * Also serves as PBOCUtil's APDU transport through transceive, so bank-card commands use the same
 * serial channel as every other read.
 */
class CardReaderSession: CardReader, PBOCUtil.TransceiveApdu {

    init {
        // Every construction overwrites this process-wide reader type, so the most recently
        // created session sets it.
        Constant.READCARD_TYPE = ReadCardType.SAM_SERIALPORT_Multid
    }

    /**
     * All card I/O goes through this channel. initWithDevice replaces it with a fresh instance
     * after closing any port that is still open.
     */
    var cardConnection: SerialSamChannel = SerialSamChannel()

    // ---- Core State ----
    private val pbocUtil = PBOCUtil(this)
    /**
     * readCardStop sets this to null, and every handler callback reads it with ?. at dispatch
     * time, so messages that arrive after a stop reach no one.
     */
    private var listener: ReadCardListener? = null
    /**
     * Written on the worker thread by readIdCard and read on the main thread when message 1002 is
     * handled.
     */
    private var idCardData: IdCardData? = null

    // ---- Executor ----
    /** 单线程池，确保读卡任务串行执行 */
    private val executor = Executors.newSingleThreadExecutor()

    /** 控制 findCard 是否已调度，防止重复提交 */
    @Volatile private var findCardFuture: Future<*>? = null

    /** 记录读卡开始时间（elapsedRealtime） */
    @Volatile var startTime: Long = 0L

    /** 护照读卡标志，用于区分走 passport 分支还是默认身份证 */
    @Volatile private var passportMode: Boolean = false

    /** 护照读卡参数与结果 */
    private var documentNumber = ""
    private var dateOfBirth = ""
    private var dateOfExpiry = ""
    /**
     * Kept between reads and used as a cache: readPassportData reuses it when all three key fields
     * match the current request.
     */
    var passportData: TalvaDexData? = null

    // ---- Stop Flag ----
    /** 停止循环标志，直到 startReading 或 readPassportWithIntent 再次触发时才继续 */
    private var stopped = false
    private var serialFd: FileDescriptor? = null

    // ---- Message Handling ----
    val handler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        when (msg.what) {
            // Posted 2000 ms after each non-passport attempt. On the main thread, scheduleFindCard
            // only submits work, so this does not block.
            1001 -> { // 再次触发查卡
                scheduleFindCard()
            }
            1002 -> { // 读卡数据就绪
                if (passportMode) {
                    // 护照分支
                    val data = passportData
                    val r = listener
                    if (data != null && r != null) {
                        r.onReadPassportSuccess(data)
                    }
                } else {
                    // 身份证分支
                    idCardData?.let { data ->
                        listener?.onReadIDCardSuccess(data)
                        LogUtils.i("STEPTIME"
                            , "${TurnsUtils.getIDCardShort(data.id)} ， 头像bitmap是否正常：${data.bitmap != null}${data.distime}")
                        // Runs after the success callback and is given the same listener, so it
                        // sees null if reading has been stopped.
                        ReadCardUtils.idCardPhoto(data, listener)
                    }
                }
            }
            // The bundle uses the keys "code" and "str" that sendStateMessage writes.
            1005 -> { // 派发读卡状态
                val code = msg.data.getInt("code")
                val str  = msg.data.getString("str")
                listener?.onReadCardState(code, str)
            }
            1003 -> { // IC 卡号
                val iccjson = msg.data.getString("icNumber")
                // Unlike the other branches, this one reads its payload from the message bundle
                // under "icNumber" rather than from a field.
                listener?.onReadICCardSuccess(iccjson, StatusCode.CARD_IC.code)
            }
        }
        // Returning true marks every message as handled, including codes that no branch matches.
        true
    })

    // ---- CardReader impl ----
    override fun initWithDevice(
        context: Context,
        appid: String,
        device: File,
        baudrate: Int,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        // Calls super first. A missing device file then ends initialisation with ININ_FAILE before
        // any global state is changed.
        super.initWithDevice(context, appid, device, baudrate, ip, port, initListener)
        if (!device.exists()) {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        // SP/Constants 初始化
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        Constant.SNH = appid
        val deviceId = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        // The token is cleared on every init, while the appid and device id are refreshed.
        SpManager.token = ""
        SpManager.appid = appid

        // A port held by an earlier init is closed first, so the native probe below can open the
        // device.
        if (cardConnection.serialHelper.isOpen) {
            cardConnection.closePort()
        }
        // JVM 直接检查文件读写权限；检查本身出错时跳过提权与探测
        val canAccess = try { device.canRead() && device.canWrite() } catch (e: Exception) { null }

        // null means the permission check itself threw. In that case the chmod and the native
        // probe are both skipped, and the code goes straight to openPort.
        if (canAccess != null) {
            if (!canAccess) {
                try {
                    // Writes a chmod 666 command to a su shell. Closing the stream through use
                    // ends its input, so waitFor can return. An exception here, such as su being
                    // absent, is swallowed and the probe still runs.
                    val su = Runtime.getRuntime().exec("/system/bin/su")
                    val cmd = "chmod 666 ${device.absolutePath}\nexit\n"
                    su.outputStream.use { it.write(cmd.toByteArray()) }
                    val code = su.waitFor()
                    // Fails on a non-zero exit code, or if the file is still not readable and
                    // writable afterwards. The return hands back initListener's Unit result.
                    if (code != 0 || !(device.canRead() && device.canWrite())) {
                        Constant.OPEN_SERIALPORT = false
                        return  initListener.onResponse(StatusCode.ININ_FAILE.code)
                    }
                } catch (e: Exception) { }
            }

            // 先用 IotUtils 以本地原生方法探测串口是否能真实打开
            try {
                // A native open with flags 0 tests whether the port can really be opened. A null
                // descriptor reports failure, and a valid one is closed right away.
                val fd = IotUtils.openSerialport(context, device.absolutePath, baudrate, 0)
                serialFd = fd
                if (fd == null) {
                    // 无法打开设备
                    Constant.OPEN_SERIALPORT = false
                    return  initListener.onResponse(StatusCode.ININ_FAILE.code)
                }
                // 探测成功后立即关闭
                IotUtils.closeSerialport(fd)
            } catch (e: Exception) { }
        }

        cardConnection = SerialSamChannel()
        // 创建串口通道并开启串口
        if (cardConnection.openPort(device.absolutePath, baudrate.toString())) {
            initListener.onResponse(StatusCode.ININ_OK.code)
        } else {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
        }
    }
    /**
     * Clearing stopped here is what lets polling resume after readCardStop. Setting passportMode
     * to false turns on the 2-second rescan.
     */
    override fun startReading(context: Context, readCardListener: ReadCardListener) {
        super.startReading(context, readCardListener)
        this.listener = readCardListener
        stopped = false
        passportMode = false
        scheduleFindCard()
    }

    /**
     * The intent is only forwarded to super. The three strings are used by both the cache check
     * and the passport read task.
     */
    override fun readPassportWithIntent(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        super.readPassportWithIntent(context,intent, documentNumberStr, dateOfBirthStr,
            dateOfExpiryStr,readCardListener)
        this.listener = readCardListener
        this.documentNumber = documentNumberStr
        this.dateOfBirth  = dateOfBirthStr
        this.dateOfExpiry = dateOfExpiryStr
        stopped = false
        passportMode = true
        scheduleFindCard()
    }

    /** 停止所有读卡循环与回调派发 */
    override fun readCardStop() {
        // The listener is cleared and pending 1001, 1002 and 1005 messages are removed. A probe
        // already running is not interrupted: the loop exits the next time it checks stopped.
        listener = null
        stopped = true
        handler.removeCallbacksAndMessages(null)
    }

    override fun readCardReleaseDestory() {
        // The flag is cleared before the port is closed. Exceptions during close are printed and
        // not rethrown.
        Constant.OPEN_SERIALPORT = false
        try {
            if (cardConnection.serialHelper.isOpen) {
                cardConnection.closePort()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** 供 PBOCUtil 使用的 APDU 透传 */
    override fun transceive(data: ByteArray): ByteArray? {
        // Each PBOC command gets a 300 ms timeout on the serial channel.
        return cardConnection.transceiveApdu(data, 300)
    }

    /** ======================= 调度器（确保同一时刻只有一个 findCard） ======================= */
    private fun scheduleFindCard() {
        // The guards run in this order: stopped, then whether the port is open, then whether a
        // find task is still running. Any one of them makes the call a no-op.
        if (stopped) return
        if (!cardConnection.serialHelper.isOpen) return
        // 已有在跑的 find 任务则不重复提交
        findCardFuture?.let { if (!it.isDone) return }

        // The executor has one thread, so submitted tasks run one after another even if two calls
        // pass the guard together.
        findCardFuture = executor.submit(Runnable {
            try {
                sendStateMessage(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                var type: Int
                // Each round is one probe with a 500 ms timeout plus a 100 ms sleep. For example,
                // a card placed during the third empty round is found on the fourth.
                do { // 持续探测
                    type = detectCardType(this)
                    Thread.sleep(100)
                } while (type == 0 && !stopped)

                // 找到卡
                if (type != 0) {
                    sendStateMessage(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                    // 开始读取
                    sendStateMessage(StatusCode.READCARD_START.code, "")
                    // The time is taken just before reading. It feeds decodeIdCard and the
                    // passport duration.
                    startTime = SystemClock.elapsedRealtime()
                    when (type) {
                        1 -> readIdCard()
                        2 -> readPassportData(this)
                        3 -> readBankCard()
                        else -> {
                            /* 其它类型暂不处理 */
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception from probing or reading, such as a short reply or a null context,
                // is reported as READCARD_FAILE. The finally block still runs.
                sendStateMessage(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
            } finally {
                // 身份证：若串口仍开且未停止，延迟 2 秒再次触发查卡
                // 护照：一次性读完即停
                if (cardConnection.serialHelper.isOpen && !stopped && !passportMode) {
                    // For example, an ID read that ends at time t is followed by a new scan at
                    // about t+2000 ms. Passport mode never re-arms here, so it needs another
                    // readPassportWithIntent.
                    handler.sendEmptyMessageDelayed(1001, 2000)
                }
            }
        })
    }


    companion object {
        /** 探测是否有支持的卡：0 无卡，1 身份证，2 护照，3 银行卡 */
        private fun detectCardType(r: CardReaderSession): Int {
            // 探测
            try {
                // The reply is indexed at 9 and 10 with no length check. A shorter reply throws,
                // which the catch turns into 0.
                val rep = r.cardConnection.sendAndWaitReply(ApduCodec.INS_PROBE, 500)
                // 错误回包 -> 0
                if (rep[9] != 0xF0.toByte()) return 0

                // 卡类型取 rep[10] 的低 4 位
                val cardChip = (rep[10].toInt() and 0x0F).toByte()
                LogUtils.i("$cardChip")
                // In passport mode only chips 1 or 2 go on to the status query. A 0x90 first byte
                // and a zero second byte give 2, and anything else gives 0.
                if (r.passportMode) {
                    // 护照模式只接受类型 1 或 2
                    if (cardChip != 0x01.toByte() && cardChip != 0x02.toByte()) return 0
                    val rep2 = r.cardConnection.transceiveApdu(ApduCodec.CMD_GET_STATUS, 500)
                    // 状态字不是 0x90 -> 0
                    if (rep2[0] != 0x90.toByte()) return 0
                    // 下一字节为 0 时判定为护照 2，否则 0
                    val remain = rep2[1].toInt() and 0xFF
                    return if (remain == 0) {
                        2
                    } else 0
                } else {
                    // 普通模式：类型 3 为身份证，类型 1 且选应用成功为银行卡
                    when (cardChip) {
                        // In normal mode, chip 3 is taken as an ID card without any further
                        // command.
                        0x03.toByte() -> {
                            return 1
                        }
                        0x01.toByte() -> {
                            // For chip 1 the PBOC application select runs on every poll round. A
                            // negative result falls through to return 0, so polling goes on.
                            val r2 = r.pbocUtil.pbocAppSelect()
                            if (r2 >= 0) {
                                // 选应用成功即银行卡
                                return 3
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Errors are only logged. Returning 0 keeps the polling loop going.
                LogUtils.e("${e.message}")
            }
            return 0
        }

        /** 护照：命中缓存时直接通过 handler 派发，否则启动护照读取任务 */
        private fun readPassportData(r: CardReaderSession) {
            // A null passportData makes each comparison false, so the cache is only hit after a
            // completed read with the same three fields.
            if (Constant.isOpenLocalCache &&
                r.passportData?.documentNumber == r.documentNumber &&
                r.passportData?.dateOfBirth == r.dateOfBirth &&
                r.passportData?.dateOfExpiry == r.dateOfExpiry
            ) {
                // A cache hit still reports its duration, measured from this attempt's startTime.
                r.passportData?.duration = SystemClock.elapsedRealtime() - r.startTime
                r.sendStateMessage(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                r.handler.sendEmptyMessage(1002)
            } else {
                // Cleared before a fresh read, so a failed read cannot leave stale data for the
                // next cache check.
                r.passportData = null
                // 用串口通道的透传能力构造 SAMCardService
                val service = SAMCardService(ApduSenderCallback(r))
                TalvaDexUtil.setLogCallback(LogCallback())
                TalvaDexUtil.startReadTask(
                    ContextHolder.contextRef.get()!!, service, r.documentNumber, r.dateOfBirth,
                    r.dateOfExpiry, Constant.isPassportPhoto, 223, ""
                    , PassportResultListener(r)
                )
            }
        }
    }

    /** 二代证：同步读取（结果通过 handler 消息 1002 派发） */
    private fun readIdCard() {
        // Three steps follow: find, select, then read the block. The failure messages end in 01 to
        // 04, which shows the step that failed.
        val selectData = cardConnection.sendAndWaitReply(ApduCodec.CMD_FIND_CARD, 100)
        if (selectData[9] != 0x9F.toByte())
            return sendStateMessage(StatusCode.READCARD_FAILE.code, "${StatusCode.READCARD_FAILE.msg}01")

        val data = cardConnection.sendAndWaitReply(ApduCodec.CMD_SELECT_CARD, 100)
        if (data[9] != 0x90.toByte())
            return sendStateMessage(StatusCode.READCARD_FAILE.code, "${StatusCode.READCARD_FAILE.msg}02")
        // FIND_CARD_SUCCESS is sent a second time here, after the select step succeeds.
        sendStateMessage(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
        // When the decode type's name contains "Finger", a different read command is used in place
        // of readBlockCommand.
        val cmd = if (Constant.decodeImageType.codeTypeName.contains("Finger")) {
            ApduCodec.encode(byteArrayOf(0x30, 0x10))
        } else {
            ApduCodec.readBlockCommand
        }
        // The full record is read with a longer 2000 ms timeout, unlike the 100 ms steps before
        // it.
        val data2 = cardConnection.receiveUntilLength(cmd, 2000)

        if (data2[9] != 0x90.toByte())
            return sendStateMessage(StatusCode.READCARD_FAILE.code, "${StatusCode.READCARD_FAILE.msg}03")

        // A null decode is reported as failure 04, and nothing is dispatched.
        idCardData = ApduCodec.decodeIdCard(data2, startTime)
        if (idCardData != null) {
            sendStateMessage(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            handler.sendEmptyMessage(1002)

        } else {
            sendStateMessage(StatusCode.READCARD_FAILE.code, "${StatusCode.READCARD_FAILE.msg}04")
        }
    }

    private fun readBankCard() {
        // 银行卡：读取卡号与交易明细，转成 JSON 后在主线程回调
        val maps = pbocUtil.pbocCertificateNum()//读取卡号
        // The transaction details are added to the map that holds the card number, so both end up
        // in one JSON object.
        maps["transDetail"] = pbocUtil.pbocGetTransDetail() // 交易明细
        // If serialisation fails, the result is an empty string, which the blank check below turns
        // into READCARD_FAILE.
        val jsonStr = try {
            JsonUtils.gson.toJson(maps)
        } catch (e: Exception) {
            LogUtils.e("JsonUtils", e.message.toString())
            ""
        }

        if (jsonStr.isBlank()) {
            sendStateMessage(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
        } else {
            sendStateMessage(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            // Posted to the main thread. The listener is read when the post runs, so a stop before
            // then drops the result.
            handler.post {
                listener?.onReadICCardSuccess(jsonStr, StatusCode.CARD_BANK.code)
            }
        }
    }

    /**
     * Can be called from the worker or the main thread. Each state is queued as message 1005 and
     * handed to the listener in order.
     */
    fun sendStateMessage(code: Int, msg: String) {
        LogUtils.i("readcard", "$msg")
        val message = handler.obtainMessage()
        message.what = 1005
        val bundle = Bundle()
        bundle.putInt("code", code)
        bundle.putString(
            "str", "$msg")
        message.data = bundle
        handler.sendMessage(message)
    }

    /**
     * BLE calls are no-ops here, and their callbacks are never invoked.
     */
    override fun changeBleName(name: String, callBack: (isSuccess: Boolean, msg: String) -> Unit) {
    }

    override fun getBLEVoltage(callBack: (voltageStr: String) -> Unit) {

    }

    // ----------------------------- 其它接口 ----------------------------------
    override fun readPassportWithTag(
        context: Context,
        tag: Tag,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        // The tag and CAN entry points only delegate to the CardReader defaults. This reader
        // handles passports only through readPassportWithIntent.
        super.readPassportWithTag(context, tag, documentNumberStr, dateOfBirthStr,
            dateOfExpiryStr, readCardListener)
    }

    override fun readCanWithIntent(
        context: Context,
        intent: Intent,
        canNumber: String,
        readCardListener: ReadCardListener
    ) {
        super.readCanWithIntent(context, intent, canNumber, readCardListener)
    }

    override fun readCanWithTag(
        context: Context,
        tag: Tag,
        canNumber: String,
        readCardListener: ReadCardListener
    ) {
        super.readCanWithTag(context, tag, canNumber, readCardListener)
    }

    override fun init(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        super.init(context, appid, ip, port, initListener)
    }

    override fun readCard(context: Context, readCardListener: ReadCardListener) {
        super.readCard(context, readCardListener)
    }

    override fun initDevice2() { }

    override fun closeDevice() {
    }

    override fun closeOrOpenAutoFindCard(isOpen: Boolean) {    }

    override fun transceiveApdu(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {    }

    override fun checkFP(fp: Byte, time: Long) {   }

    override fun transceiveApduAsync(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) { }

    override fun transmitApdu(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) { }

    override fun resetReader() { }

    override fun powerOn() {    }

    override fun readCardWithTag(context: Context, tag: Tag, readCardListener: ReadCardListener) {
        super.readCardWithTag(context, tag, readCardListener)
    }

    override fun readCardWithIntent(context: Context, intent: Intent, readCardListener: ReadCardListener) {
        super.readCardWithIntent(context, intent, readCardListener)
    }

    /**
     * Returns false whether or not the serial port is open.
     */
    override fun isConnected(): Boolean {
        return false
    }

    /**
     * Returns null for every APDU. Card commands in this reader go through transceive and
     * cardConnection instead.
     */
    override fun sendAPDUWithReturn(apdu: ByteArray, timeout: Int): ByteArray? {
        return  null
    }
}
