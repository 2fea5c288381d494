/*
 * Drives a card-reading board on a serial port. It opens the device node, fixing its permissions
 * if needed, then runs a scan loop on an executor that tells the board to scan, waits for a card,
 * and either classifies a non-ID card locally or passes ID-card data to a socket session for
 * server decoding. The start calls reach closeDevice, which drains stale bytes and calls onRetry.
 * onRetry resets per-card state and calls cancelPending(false), which submits the scan task, and
 * the task calls onRetry again after every card or failure, so the loop runs until idle is set.
 * The socket callbacks onTokenValid, handleRepData and onSocketDataStage3 alternate board
 * exchanges with server replies, and a recoverable failure calls cancelPending(true) to retry
 * without losing the sector buffers. State inherited from ReadCardBase, such as idle, autoRetry,
 * readStatus, retryCount, dn, pendingRequest, uuid, icCardType and the sector buffers, is written both by
 * caller threads and by the executor task.
 */
package app.readcard.serial

import android.content.Context
import android.os.SystemClock
import app.card.CardReader
import app.card.ContextHolder
import app.card.ReadCardBase
import app.idcard.socket.SocketManager
import autoupgrade.init.AutoGradeReader
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.jni.IotUtils
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Passed as the listener to SocketManager.connect in the scan task, so the socket session reports
 * back to this reader.
 */
class SerialCardReader : ReadCardBase(), SocketDataListener {


    init {
        // Runs on every construction, so creating this reader sets the process-wide read type to
        // serial port.
        Constant.READCARD_TYPE = ReadCardType.SERIALPORT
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
        // The server address is replaced only when a non-empty ip and a non-zero port are both
        // given; otherwise the values already in Constant and SpManager stay in effect.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        // Keeps the application context rather than the caller's, so a short-lived Activity is not
        // held by the reader.
        this.context = context.applicationContext
        Constant.SNH = appid
        SpManager.deviceId = DevicesUtils.getDeviceId(context)
        // The stored token is cleared on every init call.
        SpManager.token = ""
        SpManager.appid = appid
        // flags is passed unchanged as the last argument of IotUtils.openSerialport.
        val flags = 0
        SerialCardReader2.readState = 0
        try {
            LogUtils.e("串口初始化：====== 1 =======")
            // If the node is not both readable and writable, the code tries chmod 666 through su.
            // Success needs a zero exit code and a second permission check. Otherwise the listener
            // gets ININ_FAILE and the port is never opened.
            if (!device.canRead() || !device.canWrite()) {
                try {
                    val exec = Runtime.getRuntime().exec("/system/bin/su")
                    val cmd = "chmod 666 " + device.absolutePath + "\n" + "exit\n"
                    val os = exec.outputStream
                    os.write(cmd.toByteArray())
                    os.flush()
                    os.close()
                    val exitCode = exec.waitFor()
                    exec.destroy()
                    if (exitCode != 0 || !device.canRead() || !device.canWrite()) {
                        Constant.OPEN_SERIALPORT = false
                        initListener.onResponse(StatusCode.ININ_FAILE.code)
                        return
                    }
                } catch (e: Exception) {
                    // Rewrapping sends any su failure to the outer catch, which clears
                    // OPEN_SERIALPORT and reports ININ_FAILE.
                    throw Exception(e)
                }
            }
            // The result is stored in fileDescriptor before the null check, and a null result
            // means the open failed and init ends here.
            val fd = IotUtils.openSerialport(context, device.absolutePath, baudrate, flags)
            SerialCardReader2.fileDescriptor = fd
            if (fd == null) {
                Constant.OPEN_SERIALPORT = false
                initListener.onResponse(StatusCode.ININ_FAILE.code)
                return
            }
            // Both streams wrap the same descriptor, and both are closed in
            // readCardReleaseDestory.
            SerialCardReader2.inputStream = FileInputStream(fd)
            SerialCardReader2.outputStream = FileOutputStream(fd)
            LogUtils.e("串口初始化：====== 2 =======")
            // The rest of the handshake runs in a coroutine, so initWithDevice returns at once.
            // initListener is handed to runSerialInit, and this method itself reports only
            // failures that happen before the launch.
            GlobalScope.launch {
                SerialPortInitializer(context, initListener).initSerialPort()
            }
        } catch (e: Exception) {
            // Any exception before the launch, including a rewrapped su failure, ends with
            // OPEN_SERIALPORT false and ININ_FAILE.
            LogUtils.e("串口初始化失败：" + e.message)
            Constant.OPEN_SERIALPORT = false
            initListener.onResponse(StatusCode.ININ_FAILE.code)

        }
    }

    override fun startReading(context: Context, readCardListener: ReadCardListener) {
        // CardReader is prepared before the idle check, so it runs even when a loop is already
        // active.
        CardReader.CardReaderDefaults.startReading(context, readCardListener)
        this.context = context.applicationContext
        this.readCardListener = readCardListener
        // If a loop is already running, only the context and listener are swapped. No second task
        // is started, and the running loop reports to the new listener.
        if (!idle) return
        idle = false
        // autoRetry false makes closeDevice take the path that sends the scan command.
        // startReading does not check OPEN_SERIALPORT itself; closeDevice does.
        autoRetry = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        closeDevice()
    }

    /**
     * Synchronized on this reader, so two concurrent callers cannot both pass the idle check and
     * start two loops.
     */
    @Synchronized
    override fun startAutoReading(context: Context, readCardListener: ReadCardListener) {
        CardReader.CardReaderDefaults.startAutoReading(context, readCardListener)
        LogUtils.i("readcard", "开启外部调用单次读卡")
        this.context = context.applicationContext
        // autoRetry is set before the port and idle checks, so it changes even when this call
        // starts nothing.
        autoRetry = false
        this.readCardListener = readCardListener
        // A port that never opened is reported at once as READCARD_FAILE, and no loop starts.
        if (!Constant.OPEN_SERIALPORT) {
            LogUtils.i("readcard", "USB未连接")
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "USB未正常连接")
            return
        }
        if (!idle) return
        idle = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        closeDevice()
    }


    /**
     * Does nothing when the port is not open. open true starts a single-shot loop the same way
     * startReading does. open false marks the reader idle, so the running task and the next
     * onRetry return, then stops auto scan on the board and drains its reply.
     */
    override fun closeOrOpenAutoFindCard(open: Boolean) {
        if (Constant.OPEN_SERIALPORT)
            if (open) {
                idle = false
                autoRetry = false
                closeDevice()
            } else {
                idle = true
                autoRetry = true
                // 清除无效数据
                IotUtils.writeData(LocalCmd.CMD_CloseAutoScan)
                LogUtils.i("readcard", "清除无效数据")
                val cache = ByteArray(120)
                // The reply is read into a throwaway 120-byte buffer and discarded, so it is not
                // taken as card data by a later read.
                IotUtils.readData(0L, cache)
            }
    }

    override fun closeDevice() {
        // Returns at once when stopped, which is why each start call clears idle before calling
        // here.
        if (idle) return
        // Without a listener there is nobody to report to, so nothing starts.
        readCardListener ?: return
        // While AutoGradeReader reports an upgrade, only a status is sent and no task is
        // scheduled. The scan task checks the same flag again when it runs.
        if (AutoGradeReader.getInstance().isUpgrading) {
            sendStatus(StatusCode.READCARD_READING.code, "读卡板正在升级中，请稍后...")
            return
        }
        LogUtils.i("readcard", "开启读卡")
        // The scan path runs only for an open port with autoRetry false. Every other case reports
        // SERIALPORT_DATA_ERROR and schedules nothing.
        if (Constant.OPEN_SERIALPORT && !autoRetry) {
            // 清除无效数据
            IotUtils.writeData(LocalCmd.CMD_CloseAutoScan)
            LogUtils.i("readcard", "清除无效数据")
            val cache = ByteArray(120)
            // Stale bytes from any earlier scan are drained before the loop starts, so the first
            // reply read belongs to the new scan command.
            IotUtils.readData(0L, cache)
            sendStatus(StatusCode.READCARD_READING.code, "读卡开启中")
            onRetry()
        } else {
            sendStatus(StatusCode.SERIALPORT_DATA_ERROR.code, "串口异常")
        }
    }

    override fun onRetry() {
        // This is the loop's back edge, called by the task after each card or failure and by
        // closeDevice to start the loop.
        LogUtils.i("readcard", "串口开启任务")
        try {
            // An idle reader schedules nothing, and this is how readCardStop and
            // closeOrOpenAutoFindCard(false) end the loop.
            if (idle) return
            // readStatus, the per-card connect counter, is reset only here; cancelPending(true)
            // keeps it, so server retries on the same card share one limit.
            readStatus = 0
            dn = ""
            pendingRequest = ""
            retryCount = 0
            // keepData false makes the next task clear the buffers and run a full scan.
            cancelPending(false)
        } catch (e: Exception) {
            // If the reset or scheduling throws, the catch reports UNKONW_ERROR and calls onRetry
            // again.
            LogUtils.e("readcard", "寻卡未知异常" + e.message)
            sendStatus(StatusCode.READCARD_FAILE.code, "未知异常" + StatusCode.UNKONW_ERROR.code)
            onRetry()
        }

    }

    /**
     * With keepData true, used by retries after server or sector errors, the sector buffers are
     * kept and the scan phase is skipped. The new task then goes straight to the cache check and
     * socket connect with the current uuid and dn. With keepData false, the timer restarts and all
     * buffers are cleared first.
     */
    override fun cancelPending(keepData: Boolean) {
        // Set false first, so sector reads still arriving for the old session are ignored by
        // onSectorRead.
        readingData = false
        // Only an unfinished task is cancelled, and cancel(true) may also interrupt it if it is
        // running. The old socket is closed before a new task can open another.
        pendingFuture?.takeIf { !it.isDone }?.cancel(true)
        SocketManager.closeSocket()
        // With the port closed, failure is reported and nothing is scheduled, so the loop stops
        // here.
        if (!Constant.OPEN_SERIALPORT) {
            sendStatus(
                StatusCode.READCARD_FAILE.code,
                "串口异常，读卡失败" + StatusCode.SERIALPORT_NOINTERFACE_CODE.code
            )
            return
        }
        if (!keepData) {
            // startTime marks the start of this card's read. The task resets it when a card is
            // found and subtracts it to get distime on a cache hit.
            startTime = SystemClock.elapsedRealtime()
            sector3Data = null
            sector4Data = null
            sector5Data = null
            fingerprintData = null
        }
        pendingFuture = executor.submit(Runnable {
            // The task may start after a stop or during an upgrade, so it checks both flags before
            // touching the port.
            if (idle || AutoGradeReader.getInstance().isUpgrading) {
                return@Runnable
            }
            try {
                if (!keepData) {
                    // 清除无效数据
                    LogUtils.i("readcard", "清除无效数据")
                    val clearCache = ByteArray(120)
                    // Bytes left from the previous card are drained before the scan command is
                    // sent.
                    IotUtils.readData(0L, clearCache)
                    try {
                        // With autoRetry true the whole scan handshake is skipped, and the task
                        // goes on with the uuid and dn left by onRetry.
                        if (!autoRetry) {
                            sendStatus(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                            IotUtils.writeData(LocalCmd.CMD_OpenAutoScan)
                            LogUtils.i("readcard", "发送寻卡指令")
                            val cache = ByteArray(60)
                            // readData result 0 means the reply is in the buffer and is used. -1
                            // also asks ContextHolder.cardReader to powerOn when an Mmkv
                            // context is present. Any other code counts as no answer.
                            var result: ByteArray? = when (IotUtils.readData(1L, cache)) {
                                0 -> cache
                                -1 -> {
                                    LogUtils.i("readcard", "1")
                                    if (MmkvManager.context.get() != null) {
                                        ContextHolder.cardReader?.powerOn()
                                    }
                                    null
                                }
                                else -> null
                            }
                            // 未收到应答时重发寻卡指令
                            while (result == null) {
                                // retryCount is checked before it is incremented. Starting from 0,
                                // the command is resent up to six times (counts 1 to 6), and the
                                // next check (6 > 5) gives up. Giving up sends two failure
                                // statuses and starts a fresh onRetry.
                                if (retryCount > 5) {
                                    sendStatus(
                                        StatusCode.FIND_CARD_FAIL.code,
                                        StatusCode.FIND_CARD_FAIL.msg
                                    )
                                    sendStatus(
                                        StatusCode.READCARD_FAILE.code,
                                        "串口异常，请检查设备" + StatusCode.SERIALPORT_NOINTERFACE_CODE.code
                                    )
                                    onRetry()
                                    return@Runnable
                                }
                                retryCount++
                                IotUtils.writeData(LocalCmd.CMD_OpenAutoScan)
                                val retryCache = ByteArray(60)
                                result = when (IotUtils.readData(1L, retryCache)) {
                                    0 -> retryCache
                                    -1 -> {
                                        LogUtils.i("readcard", "1")
                                        if (MmkvManager.context.get() != null) {
                                            ContextHolder.cardReader?.powerOn()
                                        }
                                        null
                                    }
                                    else -> null
                                }
                            }
                            // The initialisation status is sent only when more than three resends
                            // were needed, so only when retryCount ends at 4, 5 or 6.
                            if (retryCount > 3) {
                                sendStatus(StatusCode.READCARD_READING.code, "设备初始化完成")
                            }
                            retryCount = 0
                            // The first two reply bytes must match CMD_AutoScan_OK. Any other
                            // reply abandons this attempt, and the else branch restarts the loop.
                            if (result[0] == LocalCmd.CMD_AutoScan_OK[0] && result[1] == LocalCmd.CMD_AutoScan_OK[1]) {
                                LogUtils.i("readcard", "寻卡中")
                                val findCache = ByteArray(60)
                                // A read counts as a card only when its first byte matches
                                // CMD_AutoScan_ID_OK. A -2 result is logged and treated as no
                                // card.
                                var cardData: ByteArray? = when (IotUtils.readData(5L, findCache)) {
                                    0 -> if (findCache[0] == LocalCmd.CMD_AutoScan_ID_OK[0]) {
                                        LogUtils.i("readcard", "串口寻卡返回正常数据：")
                                        findCache
                                    } else null
                                    -1 -> {
                                        LogUtils.i("readcard", "2")
                                        if (MmkvManager.context.get() != null) {
                                            ContextHolder.cardReader?.powerOn()
                                        }
                                        null
                                    }
                                    -2 -> {
                                        LogUtils.i("readcard", "3")
                                        null
                                    }
                                    else -> null
                                }
                                // 等待卡片放入
                                while (cardData == null) {
                                    // Polls every 50 ms with no count limit. It exits only when
                                    // card data arrives, the reader goes idle, or OPEN_SERIALPORT
                                    // becomes false.
                                    if (idle) {
                                        return@Runnable
                                    }
                                    if (!Constant.OPEN_SERIALPORT) {
                                        sendStatus(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                                        sendStatus(StatusCode.READCARD_FAILE.code,
                                            "读卡失败" + StatusCode.USB_NODEVICE_CODE.code)
                                        onRetry()
                                        return@Runnable
                                    }
                                    SystemClock.sleep(50L)
                                    val waitCache = ByteArray(60)
                                    cardData = when (IotUtils.readData(5L, waitCache)) {
                                        0 -> if (waitCache[0] == LocalCmd.CMD_AutoScan_ID_OK[0]) {
                                            LogUtils.i("readcard", "串口寻卡返回正常数据：")
                                            waitCache
                                        } else null
                                        -1 -> {
                                            LogUtils.i("readcard", "2")
                                            if (MmkvManager.context.get() != null) {
                                                ContextHolder.cardReader?.powerOn()
                                            }
                                            null
                                        }
                                        -2 -> {
                                            LogUtils.i("readcard", "3")
                                            null
                                        }
                                        else -> null
                                    }
                                }
                                // uuid and icCardType are cleared so each detected card starts
                                // unclassified; icCardType -1 means no type matched yet.
                                uuid = ""
                                icCardType = -1
                                // A second byte that differs from CMD_AutoScan_ID_OK marks a
                                // non-ID card, which is classified here and never reaches the
                                // server. Enabled types are queried in order, CARD_LCT, CARD_SB
                                // and then CARD_M1, and each query is guarded by icCardType == -1, so
                                // the first match stops the rest.
                                if (cardData[1] != LocalCmd.CMD_AutoScan_ID_OK[1]) {
                                    sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                                    if (idle) {
                                        return@Runnable
                                    }
                                    if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT) && icCardType == -1) {
                                        IotUtils.writeData(LocalCmd.greenCityPass)
                                        val replyCache = ByteArray(60)
                                        var byteArray: ByteArray? = replyCache
                                        when (IotUtils.readData(1L, replyCache)) {
                                            0 -> {}
                                            -1 -> {
                                                LogUtils.i("readcard", "1")
                                                if (MmkvManager.context.get() != null) {
                                                    ContextHolder.cardReader?.powerOn()
                                                }
                                                byteArray = null
                                            }
                                            else -> byteArray = null
                                        }
                                        // A match needs a fixed pair of leading bytes. The uuid is
                                        // hex characters 24 to 40 (bytes 12 to 19), and characters
                                        // 4 to 8 of that uuid select the sub-type.
                                        if (byteArray != null && (byteArray.size > 20 && byteArray[0] == 21.toByte() && byteArray[1] == 0.toByte())) {
                                            val hexString = BytesUtils.bytesToHexString(byteArray)
                                            uuid = hexString.subSequence(24, 40).toString()
                                            val subSequence = uuid.subSequence(4, 8).toString()
                                            // The two exact codes pick the student and old card
                                            // slots, and any other value with the same
                                            // two-character prefix picks the normal slot. Anything
                                            // else leaves icCardType at -1, so the next enabled query
                                            // still runs.
                                            if (subSequence == "6604") {
                                                icCardType = StatusCode.CARD_LCT_STUDENT.code
                                            } else if (subSequence == "6605") {
                                                icCardType = StatusCode.CARD_LCT_OLD.code
                                            } else if (subSequence.startsWith("66")) {
                                                icCardType = StatusCode.CARD_LCT_NORMAL.code
                                            }
                                        }
                                    }
                                    if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB) && icCardType == -1) {
                                        IotUtils.writeData(LocalCmd.socialCardId)
                                        val replyCache = ByteArray(60)
                                        var byteArray: ByteArray? = replyCache
                                        when (IotUtils.readData(1L, replyCache)) {
                                            0 -> {}
                                            -1 -> {
                                                LogUtils.i("readcard", "1")
                                                if (MmkvManager.context.get() != null) {
                                                    ContextHolder.cardReader?.powerOn()
                                                }
                                                byteArray = null
                                            }
                                            else -> byteArray = null
                                        }
                                        // For the social card the uuid is hex characters 14 to 40,
                                        // which is 13 bytes starting at byte 7 of the reply.
                                        if (byteArray != null && byteArray[0] == 20.toByte() && byteArray[1] == 0.toByte()) {
                                            icCardType = StatusCode.CARD_SB.code
                                            uuid =
                                                BytesUtils.bytesToHexString(byteArray).subSequence(14, 40)
                                                    .toString()
                                        }
                                    }
                                    if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_M1) && icCardType == -1) {
                                        IotUtils.writeData(LocalCmd.m1CardNo)
                                        val replyCache = ByteArray(60)
                                        var byteArray: ByteArray? = replyCache
                                        when (IotUtils.readData(1L, replyCache)) {
                                            0 -> {}
                                            -1 -> {
                                                LogUtils.i("readcard", "1")
                                                if (MmkvManager.context.get() != null) ContextHolder.cardReader?.powerOn()
                                                byteArray = null
                                            }
                                            else -> byteArray = null
                                        }
                                        // An M1 match needs both of the first two reply bytes to
                                        // be non-zero. The uuid is then two 16-character hex
                                        // strings joined by a comma: the first 8 bytes of the scan
                                        // reply, then the first 8 bytes of this reply.
                                        if (byteArray != null && (byteArray[0] != 0.toByte() && byteArray[1] != 0.toByte())) {
                                            icCardType = StatusCode.CARD_M1.code
                                            uuid = BytesUtils.bytesToHexString(cardData).subSequence(0, 16)
                                                .toString()
                                            val hexString: String =
                                                BytesUtils.bytesToHexString(byteArray)
                                            uuid += ("," + hexString.subSequence(0, 16))
                                        }
                                    }
                                    // Fallback when no enabled type matched. Byte 2 of the scan
                                    // reply (hex characters 4 to 6) gives a length n, and the uuid
                                    // is the next n bytes, hex characters 6 to 6+2n. For example,
                                    // byte 2 = 0x04 gives characters 6 to 14, four bytes.
                                    if (icCardType == -1) {
                                        icCardType = StatusCode.CARD_IC.code
                                        val hexString: String = BytesUtils.bytesToHexString(cardData)
                                        uuid = hexString.subSequence(
                                            6,
                                            BytesUtils.hexToDec(hexString.subSequence(4, 6).toString()) * 2 + 6
                                        )
                                            .toString()
                                    }
                                    // The fallback always sets icCardType, so reporting depends on
                                    // uuid being non-empty. Success calls onReadSuccess, reports,
                                    // and posts message 1004 to the handler.
                                    if (icCardType != -1 && uuid.isNotEmpty()) {
                                        onReadSuccess()
                                        sendStatus(StatusCode.READCARD_SUCCESS.code,
                                            "其他类型卡类型，解码完成")
                                        handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_NFC)
                                    }
                                    // Whether or not a result was reported, the task pauses 50 ms
                                    // and starts the next scan.
                                    SystemClock.sleep(50L)
                                    onRetry()
                                    return@Runnable
                                }
                                // From here on the card is an ID card, and its uuid is bytes 3 to
                                // 10 of the reply (hex characters 6 to 22).
                                val str = BytesUtils.bytesToHexString(cardData)
                                uuid = str.substring(6, 22)
                                LogUtils.i("readcard", "寻卡成功")
                                sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                                startTime = SystemClock.elapsedRealtime()
                                // When hex characters 22 to 26 equal the fixed marker, the reply
                                // also carries 32 bytes of dn at characters 28 to 92, and
                                // pendingRequest is built from them with socketCmd(-1, ...). Without
                                // the marker, dn and pendingRequest stay empty as onRetry left them.
                                if (str.substring(22, 26) == "4040") {
                                    dn = str.substring(28, 92)
                                    val byteArray = BytesUtils.hexStringToBytes(dn)
                                    pendingRequest = ReadCardUtils.socketCmd(-1, byteArray)!!
                                    LogUtils.i("readcard", "dnData$dn")
                                    LogUtils.i("readcard", "dnData$pendingRequest")
                                }
                            } else {
                                onRetry()
                                return@Runnable
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception while scanning or classifying reports a decode failure and
                        // restarts the loop from a fresh scan.
                        sendStatus(StatusCode.READCARD_FAILE.code, "未识别卡类型，解码失败$e")
                        onRetry()
                        return@Runnable
                    }
                    LogUtils.i("readcard", "寻卡成功")
                    sendStatus(StatusCode.READCARD_START.code,
                        "读卡中...")
                }
                // A local-cache hit on the same uuid reports the stored idCardData again without
                // contacting the server. distime is elapsedRealtime minus startTime, so startTime
                // 10000 and now 10350 gives 350 ms. It posts message 1001 and restarts the loop.
                if (Constant.isOpenLocalCache) {
                    if (idCardData?.uuid == uuid) {
                        idCardData?.distime = SystemClock.elapsedRealtime() - startTime
                        sendStatus(StatusCode.READCARD_SUCCESS.code, "解码完成")
                        handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_IMG)
                        onReadSuccess()
                        onRetry()
                        return@Runnable
                    }
                }
                // A miss drops the cached result. Connects are allowed while readStatus is 0 to 3,
                // so four connects per card; the fifth attempt fails with SOCKET_SYS_CODE and
                // restarts through onRetry.
                idCardData = null
                if (readStatus <= 3) {
                    readStatus++
                    LogUtils.e("readcard", "socket开启")
                    SocketManager.connect(this)
                } else {
                    LogUtils.e("readcard", "任务失败")
                    sendStatus(
                        StatusCode.READCARD_FAILE.code,
                        "读卡失败" + StatusCode.SOCKET_SYS_CODE.code
                    )
                    onRetry()
                }
                return@Runnable
            } catch (e: Exception) {
                // Any other exception reports its message and restarts the loop with cleared
                // state.
                sendStatus(StatusCode.READCARD_FAILE.code, "未知异常" + e.message)
                LogUtils.e("readcard", "未知异常" + e.message)
                onRetry()
            }
        })

    }

    /**
     * First socket stage. It reads local data with index 0 from the board, takes 32 bytes from
     * offset 2 as the dn, and then calls decodeByServer. A null read, an all-zero dn or any
     * exception retries through cancelPending(true), which keeps the sector buffers.
     */
    override fun onTokenValid() {
        val byteArray: ByteArray?
        try {
            byteArray = ReadCardUtils.localCmdSerialPort(0, 0, LocalCmd.CMD_USB_READ[0])
            if (byteArray == null) {
                sendStatus(StatusCode.READCARD_READING.code,
                    "dn码失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(true)
                return
            }
            val dnData = ByteArray(32)
            System.arraycopy(byteArray, 2, dnData, 0, 32)
            if (BytesUtils.isByteArrayAllZero(dnData)) {
                sendStatus(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                cancelPending(true)
                return
            }
            val dnDataString = BytesUtils.bytesToHexString(dnData)
            // A dn different from the one held means the kept sector buffers were read under
            // another dn, so they are cleared. The same dn keeps them for reuse across retries.
            if (dnDataString != dn) {
                sector3Data = null
                sector4Data = null
                sector5Data = null
                fingerprintData = null
            }
            dn = dnDataString
            // pendingRequest is rebuilt from the whole local reply with socketCmd(0, ...), replacing
            // any value set during scanning.
            pendingRequest = ReadCardUtils.socketCmd(0, byteArray)!!
            LogUtils.i("readcard", "-------------------------socketDnCmd$pendingRequest")
            decodeByServer()
        } catch (e: Exception) {
            sendStatus(StatusCode.READCARD_READING.code, "服务器解码失败:1，重试中")
            cancelPending(true)
        }

    }

    /**
     * Second stage. Eight bytes from offset 10 of the server reply are appended to CMD_USB_READ[1]
     * and sent to the board, and the board's answer goes back through socketCmd(1, ...). The reply
     * is read under the key BBB2, and success moves on to onSocketDataStage3. Token-expired, busy
     * and timeout replies retry with data kept; any other failure closes the socket, reports it
     * and restarts from a fresh scan.
     */
    override fun handleRepData(data: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================2===========================")
        try {
            // This is let, not ?.let, so a null payload reaches arraycopy. Its exception lands in
            // the catch, which retries with data kept.
            data?.data.let { byteArrays ->
                LogUtils.i(tag, "byteArrays： ${BytesUtils.bytesToHexString(byteArrays)}")
                val byteArray2 = ByteArray(8)
                System.arraycopy(byteArrays, 10, byteArray2, 0, 8)
                ReadCardUtils.localCmdSerialPort(
                    0,
                    1,
                    LocalCmd.CMD_USB_READ[1] + byteArray2
                ).let { byteArray3 ->
                    if (byteArray3 == null) {
                        sendStatus(StatusCode.READCARD_READING.code,
                            "本地通信内部检查失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                        cancelPending(true)
                        return
                    }
                    val cmd = ReadCardUtils.socketCmd(1, byteArray3)
                    SocketManager.sendMessage(cmd!!)
                    SocketManager.socketReadMsg("BBB2")?.let {
                        if (!it.success) {
                            if (isTokenExpired(it.msg) || isBusy(it.msg) || isOutTime(it.msg)) {
                                cancelPending(true)
                            } else {
                                SocketManager.closeSocket()
                                sendStatus(StatusCode.READCARD_FAILE.code, "读卡失败，" + it.msg)
                                onRetry()
                            }
                        } else {
                            onSocketDataStage3(it)
                        }
                    } ?: run {
                        sendStatus(StatusCode.READCARD_READING.code, "服务器解码失败2，重试中")
                        cancelPending(true)
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:2")
            sendStatus(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            cancelPending(true)
        }
    }

    override fun onSectorRead(sectorIndex: Int) {
        // Calls are ignored until onSocketDataStage3 sets readingData, and again after any cancel
        // or stop clears it.
        if (!readingData) return
        // For sector indices above 4, stale bytes are drained before the read command is sent.
        if (sectorIndex > 4) {
            LogUtils.i("readcard", "清除无效数据")
            val cache = ByteArray(120)
            IotUtils.readData(0L, cache)
        }
        val byteArray = ReadCardUtils.localCmdSerialPort(
            0,
            sectorIndex,
            LocalCmd.CMD_USB_READ[sectorIndex]
        )
        // Indices 3, 4 and 5 fill the sector buffers and 6 fills fingerprintData. Other indices
        // are read but not stored.
        when (sectorIndex) {
            3 -> sector3Data = byteArray
            4 -> sector4Data = byteArray
            5 -> sector5Data = byteArray
            6 -> fingerprintData = byteArray
        }
        // A null read is stored first, which clears that buffer. Then reading stops and the
        // session is retried with the other buffers kept.
        if (byteArray == null) {
            readingData = false
            sendStatus(StatusCode.READCARD_READING.code, "扇区数据异常，重试中")
            cancelPending(true)
            return
        }
    }

    /**
     * Reports a serial failure and stops the reader completely, so the loop ends instead of
     * retrying.
     */
    override fun powerOn() {
        sendStatus(StatusCode.READCARD_FAILE.code,
            "串口异常,读卡失败" + StatusCode.SERIALPORT_NOINTERFACE_CODE.code)
        readCardStop()
    }

    override fun onReadSuccess() {
        // Sends the voice command only when OPEN_VOICE is set.
        if (Constant.OPEN_VOICE) {
            IotUtils.writeData(LocalCmd.Cmd_voice)
        }
    }

    override fun readCardStop() {
        LogUtils.i("readcard", "读卡关闭")
        // Auto scan is stopped and the reply drained only while the port is open, before the
        // reader's state is torn down.
        if (Constant.OPEN_SERIALPORT) {
            // 清除无效数据
            IotUtils.writeData(LocalCmd.CMD_CloseAutoScan)
            LogUtils.i("readcard", "清除无效数据")
            val cache = ByteArray(120)
            IotUtils.readData(0L, cache)
        }
        readingData = false
        idCardData = null
        readCardListener = null
        // idle true makes any queued task and any later onRetry or closeDevice return. It is set
        // before the running task is cancelled.
        idle = true
        pendingFuture?.takeIf { !it.isDone }?.cancel(true)
        SocketManager.closeSocket()
        sendStatus(StatusCode.READCARD_READING.code, "读卡关闭成功")
    }

    override fun readCardReleaseDestory() {
        readCardStop()
        // OPEN_SERIALPORT is cleared before the streams and descriptor close, so start calls and
        // any loop still running see the port as closed.
        Constant.OPEN_SERIALPORT = false
        SerialCardReader2.inputStream?.close()
        SerialCardReader2.outputStream?.close()
        IotUtils.closeSerialport(SerialCardReader2.fileDescriptor)
        SerialCardReader2.fileDescriptor = null
    }


    /**
     * 服务器第二段应答后的本地校验
     */
    fun onSocketDataStage3(list: RepSocketData?) {
        // Third stage, following the same steps as handleRepData. Eight bytes from offset 10 of
        // the server reply are appended to CMD_USB_READ[2] and sent to the board. A non-null
        // answer starts the sector reads: all of them at once when isOneReadAllCardData is set,
        // otherwise only the first pass. A null answer or an exception retries with data kept.
        LogUtils.i("readcard", "当前解码进度===========================3===========================")
        try {
            list?.data.let { data ->
                LogUtils.i(tag, "byteArrays： ${BytesUtils.bytesToHexString(data)}")
                val byteArray2 = ByteArray(8)
                System.arraycopy(data, 10, byteArray2, 0, 8)
                ReadCardUtils.localCmdSerialPort(
                    0,
                    2,
                    LocalCmd.CMD_USB_READ[2] + byteArray2
                ).let { byteArray3 ->
                    if (byteArray3 == null) {
                        sendStatus(StatusCode.READCARD_READING.code,
                            "本地通信外部检查失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                        cancelPending(true)
                        return
                    }
                    // readingData must be true before the sector reads start, because onSectorRead
                    // ignores every call while it is false.
                    readingData = true
                    if (Constant.isOneReadAllCardData) {
                        readAllSectors()
                    } else {
                        readSectorsFirstTime()
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:3")
            sendStatus(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            cancelPending(true)
        }
    }


}
