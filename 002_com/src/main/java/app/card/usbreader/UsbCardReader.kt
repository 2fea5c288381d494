/*
 * Runs a USB HID card reader through a loop of finding a card, authenticating it and having a
 * server decode it, and also offers direct M1 block read, write and key-change commands. A cycle
 * starts in startReading, startAutoReading or closeOrOpenAutoFindCard. These clear idle and call
 * beginReading, which calls onRetry, which calls cancelPending(false) to queue one background job
 * on executor. That job finds the card and opens the socket, after which handleRepData,
 * onTokenValid and forwardServerData move data between card and server. The flags idle, autoRetry
 * and readingData, with pendingFuture, decide whether a failure loops back to onRetry or ends the
 * cycle.
 */
package app.card.usbreader

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.text.TextUtils
import app.card.ReadCardBase
import app.idcard.socket.SocketManager
import autoupgrade.init.AutoGradeReader
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.extentions.RxLifeScope
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fields such as idle, autoRetry, readingData, retryCount, readStatus, pendingFuture, executor,
 * handler and sector3Data..6 are not declared here and come from ReadCardBase. This class only
 * reads and sets them.
 */
class UsbCardReader : ReadCardBase() {
    /**
     * Holds the last move-card mode sent to the board. onRetry sends setMoveCardMode only when
     * Constant.isNeedMoveCard differs from this value, so the command goes out once per change.
     * Starting at true means a first run with isNeedMoveCard false sends the close command, and a
     * first run with true sends nothing. It is volatile because onRetry runs both on caller
     * threads and inside executor jobs.
     */
    @Volatile
    var needMoveCard = true

    init {
        // Creating an instance switches the process-wide Constant.READCARD_TYPE.
        Constant.READCARD_TYPE = ReadCardType.USB_APDU
    }

    override fun init(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        // The stored server address is replaced only when both values are given, so an empty ip or
        // port 0 keeps the previous ip and port.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        // Only the application context is kept, so the reader does not hold on to a shorter-lived
        // context.
        this.context = context.applicationContext
        SpManager.deviceId = DevicesUtils.getDeviceId(context)
        // Every init clears the stored token, so a new token has to be obtained before server
        // decoding.
        SpManager.token = ""
        SpManager.appid = appid
        // Device setup is handed to UsbHidDevice, and the outcome reaches the caller through
        // initListener.
        UsbHidDevice.instance.initDevice(context, appid, initListener)
    }

    /**
     * Both start methods lock the same monitor, so two callers cannot both see idle as true and
     * queue two cycles.
     */
    @Synchronized
    override fun startReading(context: Context, readCardListener: ReadCardListener) {
        super.startReading(context, readCardListener)
        this.context = context.applicationContext
        LogUtils.i("readcard", "开启读卡11")
        // The listener is replaced even when the method returns early below. If a cycle is already
        // running, it reports to the new listener.
        this.readCardListener = readCardListener
        if (!Constant.OPEN_USB) {
            LogUtils.i("readcard", "USB未连接")
            return
        }
        if (!idle) {
            return
        }
        idle = false
        // autoRetry false selects continuous mode: a final success or failure calls onRetry, which
        // searches for the next card instead of stopping.
        autoRetry = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        beginReading()
    }

    @Synchronized
    override fun startAutoReading(context: Context, readCardListener: ReadCardListener) {
        super.startAutoReading(context, readCardListener)
        LogUtils.i("readcard", "开启外部调用单次读卡")
        this.context = context.applicationContext
        // autoRetry true selects single-read mode: the first final status makes sendStatus set
        // idle, which ends the cycle. It is set before the idle check, so it also switches a cycle
        // that is already running into single-read mode.
        autoRetry = true
        this.readCardListener = readCardListener
        if (!Constant.OPEN_USB) {
            LogUtils.i("readcard", "USB未连接")
            return
        }
        if (!idle) {
            return
        }
        idle = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        beginReading()
    }

    override fun closeOrOpenAutoFindCard(open: Boolean) {
        if (Constant.OPEN_USB) {
            // Opening restarts continuous searching. beginReading returns at once if an earlier
            // close cleared readCardListener and no start method has set it again.
            if (open) {
                idle = false
                autoRetry = false
                beginReading()
            } else {
                // Closing clears the listener, marks the reader idle and cancels the running job.
                // The job's polling loops also exit on their own idle checks.
                readCardListener = null
                idle = true
                autoRetry = true
                pendingFuture?.takeUnless { it.isDone }?.cancel(true)
                UsbHidDevice.instance.usbWriteMsg(LocalCmd.CMD_CloseAutoScan)
                // The 64-byte read after the close-scan write drains the board's reply, so a later
                // command does not read it by mistake.
                UsbHidDevice.instance.usbReadMsg(64)
            }
        }
    }

    override fun sendAPDUWithReturn(apdu: ByteArray, outTime: Int): ByteArray? {
        // Returns null without touching the device when USB is not open. Otherwise it returns the
        // device's reply.
        return if (Constant.OPEN_USB) {
            UsbHidDevice.instance.sendAPDUWithReturn(apdu, outTime)
        } else {
            null
        }
    }

    /**
     * Reads one M1 block. The input must be exactly 9 bytes: bytes 0..7 are passed to
     * authenticateM1Key, and the command sent is 0x21, byteArray[0], byteArray[8]. The plain read
     * is tried first. Authentication and a single retry happen only when the reply is missing or
     * does not start with 0x21, 0x00.
     */
    override fun transceiveApdu(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
        this.readCardListener = readCardListener
        RxLifeScope().launch({
            sendStatus(StatusCode.READCARD_START.code, StatusCode.READCARD_START.msg)
            withContext(Dispatchers.IO) {
                if (byteArray.size != 9) {
                    sendStatus(StatusCode.M1_READ_FAIL.code, StatusCode.M1_READ_FAIL.msg)
                    sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.LOCAL_DATA_ERROR.msg)
                    return@withContext
                }
                val apdu = byteArrayOf(0x21.toByte(), byteArray.first(), byteArray.last())
                UsbHidDevice.instance.usbWriteMsg(apdu)
                var readMsg = UsbHidDevice.instance.usbReadMsg(64)

                if (readMsg == null || readMsg[0] != 0x21.toByte() || readMsg[1] != 0x00.toByte()) {
                    val keyA = byteArray.copyOfRange(0, 8)//取出前8字节
                    val dataIsLog = authenticateM1Key(keyA)
                    if (!dataIsLog) {
                        return@withContext
                    }
                    UsbHidDevice.instance.usbWriteMsg(apdu)
                    readMsg = UsbHidDevice.instance.usbReadMsg(64)
                    if (readMsg == null || readMsg[0] != 0x21.toByte() || readMsg[1] != 0x00.toByte()) {
                        sendStatus(StatusCode.M1_READ_FAIL.code, StatusCode.M1_READ_FAIL.msg)
                        sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                        return@withContext
                    }
                }
                // After a good reply, bytes 2..17 are the 16 block bytes. For a reply 21 00
                // d0..d15 ..., data holds d0..d15 and the trailing bytes of the 64-byte reply are
                // dropped.
                val data = readMsg.copyOfRange(2, 18)
                sendStatus(
                    StatusCode.M1_READ_SUCCESS.code,
                    BytesUtils.bytesToHexString(data)
                )
                // The callback is posted to handler, so onResultM1Data runs on the handler's
                // thread rather than the IO dispatcher. It uses the listener passed to this call,
                // not the field.
                handler.post {
                    readCardListener.onResultM1Data(data)
                }
            }
        }, {
            // Any exception thrown in the launch block ends up here and is reported as M1_ERROR
            // followed by a final failure.
            sendStatus(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + it.message)
            sendStatus(StatusCode.READCARD_FAILE.code, "读卡异常：${it.message}")
        })
    }

    /**
     * Writes an M1 block from an input of 10 to 25 bytes. The command is 0x22, byteArray[0],
     * byteArray[8] followed by bytes 9 to the end. A 25-byte input gives a 19-byte command
     * carrying 16 data bytes, and a 10-byte input carries 1 data byte. Authentication with bytes
     * 0..7 and one retry happen only when the reply does not start with 0x22, 0x00.
     */
    override fun transceiveApduAsync(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
        this.readCardListener = readCardListener
        RxLifeScope().launch({
            sendStatus(
                StatusCode.M1_WRITE_START.code, StatusCode.M1_WRITE_START.msg
            )
            withContext(Dispatchers.IO) {
                if (byteArray.size in 10..25) {
                    val apdu =
                        byteArrayOf(0x22.toByte(), byteArray[0], byteArray[8]) + byteArray.copyOfRange(9,byteArray.size)
                    UsbHidDevice.instance.usbWriteMsg(apdu)
                    var readMsg = UsbHidDevice.instance.usbReadMsg(64)

                    if (readMsg == null || readMsg[0] != 0x22.toByte() || readMsg[1] != 0x00.toByte()) {
                        val keyA = byteArray.copyOfRange(0, 8)//取出前8字节
                        val dataIsLog = authenticateM1Key(keyA)
                        if (!dataIsLog) {
                            return@withContext
                        }
                        UsbHidDevice.instance.usbWriteMsg(apdu)
                        readMsg = UsbHidDevice.instance.usbReadMsg(64)
                        if (readMsg == null || readMsg[0] != 0x22.toByte() || readMsg[1] != 0x00.toByte()) {
                            sendStatus(
                                StatusCode.M1_WRITE_FAIL.code, StatusCode.M1_WRITE_FAIL.msg
                            )
                            sendStatus(
                                StatusCode.READCARD_FAILE.code, "写卡失败"
                            )
                            return@withContext
                        }
                    }
                    sendStatus(
                        StatusCode.M1_WRITE_SUCCESS.code,
                        StatusCode.M1_WRITE_SUCCESS.msg
                    )
                    sendStatus(
                        StatusCode.READCARD_SUCCESS.code, "写卡成功"
                    )
                } else {
                    sendStatus(
                        StatusCode.M1_WRITE_FAIL.code, StatusCode.M1_WRITE_FAIL.msg
                    )
                    sendStatus(
                        StatusCode.READCARD_FAILE.code, StatusCode.LOCAL_DATA_ERROR.msg
                    )
                }
            }
        }, {
            sendStatus(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + it.message)
            sendStatus(StatusCode.READCARD_FAILE.code, "写卡异常：${it.message}")
        })
    }

    /**
     * Changes an M1 key from an input of exactly 14 bytes. The command is 0x23, bytes 0..1, then
     * bytes 8..13, which makes 9 bytes. Bytes 2..7 are used only as part of the 8-byte key in the
     * authentication retry, which runs when the reply does not start with 0x23, 0x00.
     */
    override fun transmitApdu(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
        this.readCardListener = readCardListener
        RxLifeScope().launch({
            sendStatus(
                StatusCode.M1_UPPSW_START.code, StatusCode.M1_UPPSW_START.msg
            )
            withContext(Dispatchers.IO) {
                if (byteArray.size == 14) {
                    val apdu =
                        byteArrayOf(0x23.toByte()) + byteArray.copyOfRange(0, 2) + byteArray.copyOfRange(8,byteArray.size)

                    UsbHidDevice.instance.usbWriteMsg(apdu)
                    var readMsg = UsbHidDevice.instance.usbReadMsg(64)

                    if (readMsg == null || readMsg[0] != 0x23.toByte() || readMsg[1] != 0x00.toByte()) {
                        val keyA = byteArray.copyOfRange(0, 8)//取出前8字节
                        val dataIsLog = authenticateM1Key(keyA)
                        if (!dataIsLog) {
                            return@withContext
                        }
                        UsbHidDevice.instance.usbWriteMsg(apdu)
                        readMsg = UsbHidDevice.instance.usbReadMsg(64)
                        if (readMsg == null || readMsg[0] != 0x23.toByte() || readMsg[1] != 0x00.toByte()) {
                            sendStatus(
                                StatusCode.M1_UPPSW_FAIL.code, StatusCode.M1_UPPSW_FAIL.msg
                            )
                            sendStatus(
                                StatusCode.READCARD_FAILE.code, "改密失败"
                            )
                            return@withContext
                        }
                    }
                    sendStatus(
                        StatusCode.M1_UPPSW_SUCCESS.code,
                        StatusCode.M1_UPPSW_SUCCESS.msg
                    )
                    sendStatus(
                        StatusCode.READCARD_SUCCESS.code, "改密成功"
                    )
                } else {
                    sendStatus(
                        StatusCode.M1_UPPSW_FAIL.code, StatusCode.M1_UPPSW_FAIL.msg
                    )
                    sendStatus(
                        StatusCode.READCARD_FAILE.code, StatusCode.LOCAL_DATA_ERROR.msg
                    )
                }
            }
        }, {
            sendStatus(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + it.message)
            sendStatus(StatusCode.READCARD_FAILE.code, "改密异常：${it.message}")
        })
    }

    /**
     * First server reply handler in the decode chain. It trims the reply payload, passes it to the
     * card, then collects the card's answer and its internal-authentication answer and sends both
     * back to the server. Every failure calls cancelPending(true), which skips finding the card
     * and retries the socket phase. readStatus in cancelPending limits how many times that can
     * happen.
     */
    override fun handleRepData(repSocketData: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================2===========================")
        try {
            // Copies size - 4 bytes starting at index 3, which drops the first 3 bytes and the
            // last byte. A 20-byte payload gives indices 3..18, that is 16 bytes. A null payload
            // throws, and the catch below turns that into a retry.
            val serviceData = repSocketData?.data?.size?.let {
                val dstServiceData = ByteArray(it - 4)
                repSocketData.data?.let { it1 ->
                    System.arraycopy(
                        it1, 3, dstServiceData, 0, it - 4
                    )
                }
                dstServiceData
            } ?: throw NullPointerException()
            UsbHidDevice.instance.sendAPDU(serviceData)
            val clientAuth1Data = UsbHidDevice.instance.readAPDUData()
            if (clientAuth1Data == null) {
                sendStatus(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败1,重试中${StatusCode.LOCAL_DATA_ERROR.code}"
                )
                cancelPending(true)
                return
            }
            UsbHidDevice.instance.sendAPDU(NFcCmd.CMD_InternalAuthentic)
            val serServerAuth1Data = UsbHidDevice.instance.readAPDUData()
            if (serServerAuth1Data == null) {
                sendStatus(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败2,重试中${StatusCode.LOCAL_DATA_ERROR.code}"
                )
                cancelPending(true)
                return
            }

            // The server payload is 00 00, then the whole first card answer, then the first 8
            // bytes of the internal-authentication answer, sent with command type 1.
            val socketCmd = ReadCardUtils.socketCmd(
                1, byteArrayOf(0x00, 0x00) + clientAuth1Data + serServerAuth1Data.copyOfRange(0, 8)
            )

            SocketManager.sendMessage(
                socketCmd ?: throw NullPointerException()
            )
            // Blocks until the reply tagged BBB2 arrives, or until readReply gives up and returns
            // null.
            val clientData = SocketManager.socketReadMsg("BBB2")
            if (clientData == null) {
                sendStatus(
                    StatusCode.READCARD_READING.code, "服务器解码失败2，重试中"
                )
                cancelPending(true)
                return
            }
            if (clientData.success) {
                forwardServerData(clientData)
            } else {
                // Token-expired, busy and timeout replies are treated as temporary and retried.
                // Any other server refusal closes the socket and ends with a final failure.
                if (isTokenExpired(clientData.msg) || isBusy(clientData.msg) || isOutTime(clientData.msg)) {
                    cancelPending(true)
                } else {
                    SocketManager.closeSocket()
                    sendStatus(StatusCode.READCARD_FAILE.code, "读卡失败，" + clientData.msg)
                }
            }

        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:2")
            sendStatus(
                StatusCode.READCARD_READING.code, "服务器 解码异常，重试中"
            )
            cancelPending(true)
        }
    }

    /**
     * Does nothing unless forwardServerData has set readingData. The reply is stored only for
     * sector indices 3..6. Other indices still send the command, but the result is kept only long
     * enough for the null check.
     */
    override fun onSectorRead(isSector: Int) {
        if (!readingData) return
        val cardReadCommand = LocalCmd.CMD_USB_READ[isSector]
        val sectorData = ReadCardUtils.localCmdUsb(0, isSector, cardReadCommand)
        when (isSector) {
            3 -> sector3Data = sectorData
            4 -> sector4Data = sectorData
            5 -> sector5Data = sectorData
            6 -> fingerprintData = sectorData
        }
        // A failed sector read clears readingData, which stops the sector reads that follow, and
        // restarts the socket phase for the same card.
        if (sectorData == null) {
            readingData = false
            sendStatus(
                StatusCode.READCARD_READING.code, "本地通讯失败,重试中${StatusCode.LOCAL_DATA_ERROR.code}"
            )
            cancelPending(true)
            return
        }
    }

    /**
     * Only in single-read mode does a final success or failure mark the reader idle. That lets the
     * next startAutoReading through, and running jobs stop at their idle checks. In continuous
     * mode idle stays false and the cycle goes on.
     */
    override fun sendStatus(code: Int, msg: String) {
        super.sendStatus(code, msg)
        if ((StatusCode.READCARD_FAILE.code == code || StatusCode.READCARD_SUCCESS.code == code) && autoRetry) {
            idle = true
        }
    }

    override fun onReadSuccess() {
        if (Constant.OPEN_VOICE) {
            // The voice command is resent once when the first write returns null. A second null
            // result is ignored.
            if (UsbHidDevice.instance.usbWriteMsg(LocalCmd.Cmd_voice) == null) {
                UsbHidDevice.instance.usbWriteMsg(LocalCmd.Cmd_voice)
            }
        }
    }

    /**
     * Reports whether the board's USB connection is open.
     */
    override fun isConnected(): Boolean {
        return Constant.OPEN_USB
    }

    /**
     * The flags are cleared first so the executor's polling loops see idle and exit. After that
     * the board's auto scan is stopped and its reply drained, the socket is closed and the job
     * cancelled.
     */
    override fun readCardStop() {
        LogUtils.i("readcard", "读卡关闭")
        readingData = false
        idle = true
        readCardListener = null
        UsbHidDevice.instance.usbWriteMsg(LocalCmd.CMD_CloseAutoScan)
        UsbHidDevice.instance.usbReadMsg(64)
        SocketManager.closeSocket()
        pendingFuture?.takeUnless { it.isDone }?.cancel(true)
    }

    /**
     * OPEN_USB is cleared before the USB is closed. Any later cancelPending then reports a USB
     * failure instead of queuing a job.
     */
    override fun readCardReleaseDestory() {
        idCardData = null
        readCardListener = null
        Constant.OPEN_USB = false
        UsbHidDevice.instance.restartUsb()
        UsbHidDevice.instance.closeUsb()
        pendingFuture?.takeUnless { it.isDone }?.cancel(true)
    }

    /**
     * Resumes reading only when no job is still running, a cycle is active (idle false) and a
     * listener is set.
     */
    public override fun initDevice2() {
        if (pendingFuture?.isDone == false) {
            return
        }
        if (idle) {
            return
        }
        if (readCardListener == null) {
            return
        }
        beginReading()
    }

    /**
     * Starts a full search for a new card. It resets the per-card counters and clears dn so
     * onTokenValid reads it from the card again. It sends the move-card mode only when that
     * setting has changed. If this throws, the catch reports a failure and calls onRetry again.
     */
    override fun onRetry() {
        LogUtils.i("readcard", "开启任务")
        try {
            if (idle) {
                return
            }
            pendingRequest = ""
            readStatus = 0
            retryCount = 0
            dn = ""
            if (needMoveCard != Constant.isNeedMoveCard) {
                needMoveCard = Constant.isNeedMoveCard
                setMoveCardMode(Constant.isNeedMoveCard)
            }
            cancelPending(false)
        } catch (e: Exception) {
            sendStatus(
                StatusCode.READCARD_FAILE.code,
                "未知异常" + StatusCode.UNKONW_ERROR.code
            )
            LogUtils.e("readcard", "寻卡未知异常" + e.message)
            onRetry()
        }
    }

    override fun resetReader() {
        try {
            LogUtils.e("readcard", "读卡板复位-------->")
            // The reset is skipped while the board is upgrading.
            if (AutoGradeReader.getInstance().isUpgrading) {
                LogUtils.e("readcard", "读卡板正在升级中-------->")
                return
            }
            // A null result from the reset write means the device is unusable. The reader is
            // stopped and released, and the device is searched for again with the saved context,
            // if one exists.
            if (UsbHidDevice.instance.usbWriteMsg(LocalCmd.Cmd_RESET) == null) {
                // 判断复位指令是否发送失败
                LogUtils.e("readcard", "------->复位命令发送失败，主动释放USB");
                readCardStop()
                readCardReleaseDestory()
                context?.let { it ->
                    LogUtils.e("readcard", "------->释放USB结束，重新搜索USB设备");
                    UsbHidDevice.instance.findDevice(it)
                }
            } else {
                LogUtils.e("readcard", "发送完复位指令-------->")
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "读卡板复位异常：${e.message}")
        }
    }

    /**
     * Queues the next background job. isReset false runs the full cycle from finding a card.
     * isReset true keeps the current card and goes straight to the cache check and socket connect.
     * It always closes the socket and cancels the previous job first, so only one job runs at a
     * time.
     */
    override fun cancelPending(isReset: Boolean) {
        readingData = false
        SocketManager.closeSocket()
        pendingFuture?.takeUnless { it.isDone }?.cancel(true)
        if (!Constant.OPEN_USB) {
            sendStatus(
                StatusCode.READCARD_FAILE.code,
                "USB异常，请检查设备" + StatusCode.USB_NOINTERFACE_CODE.code
            )
            return
        }
        if (!isReset) {
            dn = ""
            // startTime measures from the start of the search here and is set again when a card is
            // found.
            startTime = SystemClock.elapsedRealtime()
        }
        pendingFuture = executor.submit {
            // The job checks idle and the upgrade state again when it starts, because it may run
            // after readCardStop or after an upgrade has begun.
            if (idle || AutoGradeReader.getInstance().isUpgrading) return@submit
            try {
                if (!isReset) {
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    fingerprintData = null

                    LogUtils.i("readcard", "发送寻卡指令")
                    sendStatus(
                        StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg
                    )
                    var usbWriteMsg = UsbHidDevice.instance.usbWriteMsg(LocalCmd.CMD_OpenAutoScan)
                    // retryCount is 0 at this point in a full cycle, so the write is retried while
                    // retryCount climbs from 0 to 4. That makes at most 5 writes before the
                    // failure report, a 400 ms pause and onRetry.
                    while (usbWriteMsg == null) {
                        if (retryCount > Constant.maxretryCount) {
                            sendStatus(
                                StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg
                            )
                            sendStatus(
                                StatusCode.READCARD_FAILE.code,
                                "读卡失败1，${StatusCode.USB_SYSYTEMREEOE_CODE.code}"
                            )
                            SystemClock.sleep(400)
                            onRetry()
                            return@submit
                        }
                        ++retryCount
                        usbWriteMsg = UsbHidDevice.instance.usbWriteMsg(LocalCmd.CMD_OpenAutoScan)
                    }
                    retryCount = 0
                    var usbReadMsg = UsbHidDevice.instance.usbReadFirstMsg(64)
                    // Waits for the board's first reply with up to 4 retries 100 ms apart before
                    // failing the same way.
                    while (usbReadMsg == null) {
                        if (retryCount > Constant.maxretryCount) {
                            sendStatus(
                                StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg
                            )
                            sendStatus(
                                StatusCode.READCARD_FAILE.code, "读卡失败2，${StatusCode.USB_SYSYTEMREEOE_CODE.code}"
                            )
                            SystemClock.sleep(400)
                            onRetry()
                            return@submit
                        }
                        SystemClock.sleep(100)
                        usbReadMsg = UsbHidDevice.instance.usbReadFirstMsg(64)
                        retryCount++
                    }
                    retryCount = 0
                    // The first two reply bytes must match CMD_AutoScan_OK. Any other reply
                    // restarts the search.
                    if (usbReadMsg[0] == LocalCmd.CMD_AutoScan_OK[0] && usbReadMsg[1] == LocalCmd.CMD_AutoScan_OK[1]) {
                        LogUtils.i("readcard", "寻卡中")
                    } else {
                        onRetry()
                        return@submit
                    }
                    var buf = UsbHidDevice.instance.usbReadFindCardMsg(64)
                    // Polls every 50 ms with no limit until a card appears, the reader goes idle
                    // or USB closes.
                    while (buf == null) {
                        if (idle) return@submit
                        if (!Constant.OPEN_USB) {
                            sendStatus(
                                StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg
                            )
                            onRetry()
                            return@submit
                        }
                        SystemClock.sleep(50)
                        buf = UsbHidDevice.instance.usbReadFindCardMsg(64)
                    }
                    Constant.count = 0
                    if (idle) return@submit

                    LogUtils.i("readcard", "寻卡成功：" + BytesUtils.bytesToHexString(buf))
                    // When buf[1] differs from CMD_AutoScan_ID_OK[1], the UID command is sent. A
                    // failed UID read ends the cycle as a non-ID card: icCardType is set to -1, the
                    // uuid is cleared, and the raw buf goes to onAPDUFindCardSuccess with idle set
                    // on the handler thread. When the UID read succeeds, execution falls through
                    // to the path below.
                    if (buf[1] != LocalCmd.CMD_AutoScan_ID_OK[1]) {
                        UsbHidDevice.instance.usbWriteMsg(LocalCmd.Cmd_Uid)
                        if (UsbHidDevice.instance.usbReadUidMsg(64) == null) {
                            icCardType = -1
                            uuid = ""
                            sendStatus(
                                StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg
                            )
                            handler.post {
                                idle = true
                                readCardListener?.onAPDUFindCardSuccess(buf)
                            }
                            return@submit
                        }
                    }
                    val result = ByteArray(8)
                    // The uuid comes from buf bytes 3..10, not from the UID command's reply.
                    System.arraycopy(buf, 3, result, 0, 8)
                    uuid = BytesUtils.bytesToHexString(result)
                    LogUtils.i("readcard", "寻卡成功")
                    startTime = SystemClock.elapsedRealtime()
                    sendStatus(
                        StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg
                    )
                    sendStatus(StatusCode.READCARD_START.code, "读卡中...")
                }
                // With the local cache on and the same card still present, the stored result is
                // reported again without a server round trip. distime is measured from the time
                // the card was found.
                if (Constant.isOpenLocalCache && idCardData?.uuid == uuid) {
                    idCardData?.distime = SystemClock.elapsedRealtime() - startTime
                    onReadSuccess()
                    sendStatus(
                        StatusCode.READCARD_SUCCESS.code, "解码完成"
                    )
                    handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_IMG)
                    // Continuous mode searches for the next card, and single-read mode stops.
                    if (!autoRetry) {
                        onRetry()
                    } else {
                        idle = true
                    }
                    return@submit
                }

                // Clears the previous result so a failed decode cannot leave it in place for this
                // card.
                idCardData = null
                // readStatus is reset to 0 only in onRetry, and each socket connect adds 1. So a
                // card gets at most four connect attempts: the fifth pass finds readStatus 4 and
                // fails.
                if (readStatus > 3) {
                    LogUtils.i("readcard", "任务失败")
                    sendStatus(
                        StatusCode.READCARD_FAILE.code, "读卡失败" + StatusCode.SOCKET_SYS_CODE.code
                    )
                    if (!autoRetry) {
                        onRetry()
                    } else {
                        idle = true
                    }
                    return@submit
                }
                ++readStatus
                LogUtils.i("readcard", "socket开启")
                SocketManager.connect(this)
            } catch (e: Exception) {
                sendStatus(StatusCode.READCARD_FAILE.code, "未知异常" + e.message)
                LogUtils.e("readcard", "未知异常" + e.message)
                if (!autoRetry) {
                    onRetry()
                } else {
                    idle = true
                }
            }
        }
    }

    /**
     * Obtains the card's dn and sends it to the server. A dn of exactly 64 hex characters, that is
     * 32 bytes, is reused. onRetry and cancelPending(false) clear it, so it is reused only across
     * cancelPending(true) retries on the same card. Otherwise the sector select and the read are
     * each tried twice, and a null or all-zero answer ends in a retry.
     */
    override fun onTokenValid() {
        try {
            LogUtils.i(
                tag,
                "当前解码进度===========================dn==========================="
            )
            val clientData: ByteArray?
            if (TextUtils.isEmpty(dn) || dn.length != 64) {
                UsbHidDevice.instance.sendAPDU(NFcCmd.CMD_SectorDN)
                var clientSectorData = UsbHidDevice.instance.readAPDUData()
                if (clientSectorData == null) {
                    UsbHidDevice.instance.sendAPDU(NFcCmd.CMD_SectorDN)
                    clientSectorData = UsbHidDevice.instance.readAPDUData()
                }
                if (clientSectorData == null) {
                    dn = ""
                    cancelPending(true)
                    return
                }
                UsbHidDevice.instance.sendAPDU(NFcCmd.CMD_READ_DN)
                clientData = UsbHidDevice.instance.readAPDUData()
                    ?: UsbHidDevice.instance.run {
                        sendAPDU(NFcCmd.CMD_READ_DN)
                        readAPDUData()
                    }
                if (clientData == null) {
                    dn = ""
                    sendStatus(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                    cancelPending(true)
                    return
                }
                if (BytesUtils.isByteArrayAllZero(clientData)) {
                    dn = ""
                    sendStatus(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                    cancelPending(true)
                    return
                }
                val newDn = BytesUtils.bytesToHexString(clientData)
                // A different dn means a different card, so the cached sector data is cleared to
                // avoid mixing two cards' data.
                if (newDn != dn) {
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    fingerprintData = null
                }
                dn = newDn
            }

            LogUtils.i(tag, "dnData： $dn");
            // The request is the dn bytes sent with command type -1. decodeByServer, which comes
            // from ReadCardBase, sends it on.
            pendingRequest = ReadCardUtils.socketCmd(
                -1, BytesUtils.hexStringToBytes(
                    dn
                )
            )
            decodeByServer()
        } catch (e: Exception) {
            sendStatus(
                StatusCode.READCARD_READING.code, "服务器解码失败:1，重试中"
            )
            cancelPending(true)
        }
    }

    /**
     * Requires a listener and refuses to start during an upgrade. It resets retryCount before
     * onRetry, so the write and read retry limits in cancelPending start from 0.
     */
    fun beginReading() {
        if (readCardListener == null) {
            return
        }
        if (AutoGradeReader.getInstance().isUpgrading) {
            sendStatus(StatusCode.READCARD_READING.code, "读卡板正在升级中，请稍后...")
            return
        }
        sendStatus(StatusCode.READCARD_READING.code, "开启读卡")
        retryCount = 0
        onRetry()
    }

    /**
     * Sends the move or no-move command with its full length, then reads the board's reply so it
     * does not remain queued for the next read.
     */
    fun setMoveCardMode(isMove: Boolean) {
        if (isMove) {
            UsbHidDevice.instance.usbWriteMsg(LocalCmd.CMD_MOVEN_CARD, LocalCmd.CMD_MOVEN_CARD.size)
        } else {
            UsbHidDevice.instance.usbWriteMsg(
                LocalCmd.CMD_Close_MOVEN_CARD, LocalCmd.CMD_Close_MOVEN_CARD.size
            )
        }
        UsbHidDevice.instance.usbReadOtherMsg()
    }

    /**
     * Second server reply handler. The payload is trimmed the same way as in handleRepData, that
     * is size - 4 bytes from index 3, and passed to the card. If the card answers, readingData is
     * set, which is what allows onSectorRead to run. The sectors are then read either in one pass
     * or first-time only, depending on Constant.isOneReadAllCardData.
     */
    fun forwardServerData(clientData: RepSocketData?) {
        LogUtils.i(
            "readcard",
            "当前解码进度===========================3==========================="
        )
        try {
            // This local shadows the parameter of the same name. After this line, clientData is
            // the trimmed byte array.
            val clientData = clientData?.data?.size?.let {
                val dstClientData = ByteArray(it - 4)
                clientData.data?.let { it1 ->
                    System.arraycopy(
                        it1, 3, dstClientData, 0, it - 4
                    )
                }
                dstClientData
            } ?: throw NullPointerException()
            UsbHidDevice.instance.sendAPDU(clientData)
            val clientAuth2Data = UsbHidDevice.instance.readAPDUData()
            if (clientAuth2Data == null) {
                sendStatus(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败3,重试中${StatusCode.LOCAL_DATA_ERROR.code}"
                )
                cancelPending(true)
                return
            }
            readingData = true
            if (!Constant.isOneReadAllCardData) {
                readSectorsFirstTime()
            } else {
                readAllSectors()
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:3")
            sendStatus(
                StatusCode.READCARD_READING.code, "服务器 解码异常，重试中"
            )
            cancelPending(true)
        }
    }

}
