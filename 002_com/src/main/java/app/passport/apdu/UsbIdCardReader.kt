/*
 * Drives a USB HID identity-card reader whose card data is decoded by a remote server over a
 * socket. Reading starts from startReading (continuous) or startAutoReading (one shot) and runs
 * through beginRead, onRetry and cancelPending. cancelPending submits a background task that
 * searches for a card and then opens the socket with this object as listener. The socket callbacks
 * onTokenValid, handleRepData and handleSocketResult relay commands between server and device, and
 * onSectorRead then stores the sector blocks. The flags idle, autoRetry and readingData, the
 * counter retryCount and the single pendingFuture are shared between caller threads and the executor,
 * and every failure path leads back to cancelPending or onRetry.
 */
package app.passport.apdu

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils

import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.local.usb_xzkj.UsbHidDeviceXZKJ
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils

import app.card.CardReader.CardReaderDefaults
import app.card.ReadCardBase
import autoupgrade.init.AutoGradeReader
import app.idcard.socket.SocketManager

class UsbIdCardReader : ReadCardBase(), SocketDataListener {

    /** When the last card was read; a new search waits a second after it. */
    private var lastReadTime = 0L

    init {
        // Sets the process-wide reader type whenever an instance is built, so building another
        // kind of reader afterwards overwrites it.
        Constant.READCARD_TYPE = ReadCardType.USB_XZKJ
    }

    override fun init(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        // The server address changes only when both ip and a non-zero port are given; otherwise
        // the stored address stays in effect.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        SpManager.deviceId = DevicesUtils.getDeviceId(context)
        // The token is reset on every init, so the socket session has to obtain a fresh one.
        SpManager.token = ""
        SpManager.appid = appid
        UsbHidDeviceXZKJ.getInstance().initDevice(context, appid, initListener)
    }

    /**
     * Continuous mode: after each decoded card the task calls onRetry and searches again until
     * readCardStop.
     */
    @Synchronized
    override fun startReading(context: Context, readCardListener: ReadCardListener) {
        CardReaderDefaults.startAutoReading(context, readCardListener)
        this.readCardListener = readCardListener
        this.context = context.applicationContext
        // The listener and context are replaced even while reading is running, but a second start
        // schedules no extra task.
        if (!idle) return
        idle = false
        autoRetry = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        // beginRead does nothing while readCardListener is null, so the listener must be assigned
        // before this call.
        beginRead()
    }

    /**
     * One-shot mode: with autoRetry set, a final success or failure sets idle, so the reader
     * searches once and then waits for another start.
     */
    @Synchronized
    override fun startAutoReading(context: Context, readCardListener: ReadCardListener) {
        CardReaderDefaults.startReading(context, readCardListener)
        this.readCardListener = readCardListener
        this.context = context.applicationContext
        LogUtils.i("readcard", "开启外部调用单次读卡")
        if (!idle) return
        idle = false
        autoRetry = true
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        beginRead()
    }

    /**
     * Restarts the chain only when no task is running, reading is not idle and a listener is
     * registered, so repeated calls cannot stack tasks.
     */
    override fun initDevice2() {
        val lastTask = pendingFuture
        if (lastTask != null && !lastTask.isDone) return
        if (idle || readCardListener == null) return
        beginRead()
    }

    override fun onRetry() {
        LogUtils.i("readcard", "开启任务")
        try {
            if (idle) return
            pendingRequest = ""
            // retryCount is reset only here, so socket retries issued through cancelPending(true)
            // accumulate until the next fresh search.
            retryCount = 0
            readStatus = 0
            dn = ""
            uuid = ""
            cancelPending(false)
        } catch (e: Exception) {
            sendStatus(StatusCode.READCARD_FAILE.code, "未知异常" + StatusCode.UNKONW_ERROR.code)
            LogUtils.e("readcard", "寻卡未知异常" + e.message)
            onRetry()
        }
    }

    /**
     * Tears down the socket and any running task, then submits a new one. With isRetry false the
     * task searches for a card first; with isRetry true it skips the search and reconnects for the
     * same card.
     */
    override fun cancelPending(isRetry: Boolean) {
        readingData = false
        SocketManager.closeSocket()
        val lastTask = pendingFuture
        if (lastTask != null && !lastTask.isDone) {
            lastTask.cancel(true)
        }
        // With the USB interface closed, no task is scheduled and the chain ends with a failure
        // status; reading needs a new start.
        if (!Constant.OPEN_USB) {
            sendStatus(StatusCode.READCARD_FAILE.code, "USB异常，请检查设备" + StatusCode.USB_NOINTERFACE_CODE.code)
            return
        }
        if (!isRetry) {
            dn = ""
            startTime = SystemClock.elapsedRealtime()
        }
        pendingFuture = executor.submit(Runnable {
            // Both this reader's flag and the global registry are checked, so a stop from either
            // side ends the task before any USB traffic.
            if (idle || AutoGradeReader.getInstance().isUpgrading) return@Runnable
            try {
                if (!isRetry) {
                    // Cached sector blocks are dropped on a new search so that a previous card's
                    // data is not reused.
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    fingerprintData = null
                    UsbHidDeviceXZKJ.getInstance().usbReadOtherMsg()
                    if (autoRetry) {
                        sendStatus(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                        val usbHidDeviceSingle = UsbHidDeviceXZKJ.getInstance()
                        // Single mode sends the search command once. The reply must be exactly 8
                        // bytes; null or any other length ends the session with a failure.
                        usbHidDeviceSingle.usbWriteMsg(usbHidDeviceSingle.pushDataFormat(ApduConstants.headerTag6))
                        val cardResultSingle = UsbHidDeviceXZKJ.getInstance().usbReadUidMsg(64)
                        if (cardResultSingle == null || cardResultSingle.size != 8) {
                            sendStatus(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                            sendStatus(StatusCode.READCARD_FAILE.code, "解码失败")
                            idle = true
                            return@Runnable
                        }
                        Constant.count = 0L
                        startTime = SystemClock.elapsedRealtime()
                        sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                        uuid = BytesUtils.bytesToHexString(cardResultSingle)
                        LogUtils.i("readcard", "寻卡成功UID：" + uuid)
                    } else {
                        sendStatus(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                        // Keep at least one second between the last successful read and a new search
                        val now = SystemClock.elapsedRealtime()
                        // The wait is a full second, not the remainder: a read 300 ms ago gives a
                        // gap of about 1300 ms before the next search.
                        if (now - lastReadTime < 1000) {
                            SystemClock.sleep(1000)
                        }
                        // Polls the device every 500 ms until an 8-byte reply arrives. The loop
                        // ends early only when idle is set or the USB interface closes.
                        while (true) {
                            if (idle) return@Runnable
                            if (!Constant.OPEN_USB) {
                                sendStatus(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                                onRetry()
                                return@Runnable
                            }
                            val usbHidDeviceBatch = UsbHidDeviceXZKJ.getInstance()
                            usbHidDeviceBatch.usbWriteMsg(usbHidDeviceBatch.pushDataFormat(ApduConstants.headerTag6))
                            val cardResultBatch = UsbHidDeviceXZKJ.getInstance().usbReadUidMsg(64)
                            uuid = BytesUtils.bytesToHexString(cardResultBatch)
                            SystemClock.sleep(500)
                            if (cardResultBatch == null || cardResultBatch.size != 8) {
                                continue
                            }
                            // While the cached idCardData uuid equals uuid, the search
                            // continues unless Constant.resultRepeatIdCard allows reporting the
                            // same card again.
                            if (idCardData?.uuid == uuid && !Constant.resultRepeatIdCard) {
                                continue
                            }
                            Constant.count = 0L
                            LogUtils.i("readcard", "寻卡成功UID：" + uuid)
                            startTime = SystemClock.elapsedRealtime()
                            sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                            break
                        }
                    }
                    sendStatus(StatusCode.READCARD_START.code, "读卡中...")
                }
                // Reached after a search and on every retry. If the cached idCardData already has
                // uuid as its uuid, success is reported without contacting the server.
                if (idCardData?.uuid == uuid) {
                    onReadSuccess()
                    lastReadTime = SystemClock.elapsedRealtime()
                    // distime is the milliseconds elapsed since startTime, which was last set when
                    // the card was found.
                    idCardData?.apply { distime = SystemClock.elapsedRealtime() - startTime }
                    sendStatus(StatusCode.READCARD_SUCCESS.code, "解码完成")
                    handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_IMG)
                    if (!autoRetry) {
                        onRetry()
                    } else {
                        idle = true
                    }
                    return@Runnable
                }
                // The stale result is cleared before a server decode, so a failed attempt cannot
                // leave old card data behind.
                idCardData = null
                // Trace: onRetry sets retryCount to 0 and each pass increments it. Passes with 0,
                // 1, 2 and 3 open the socket, and the fifth pass sees 4 and fails, so each card
                // gets four connection attempts.
                if (retryCount > Constant.maxretryCount) {
                    LogUtils.i("readcard", "任务失败")
                    sendStatus(StatusCode.READCARD_FAILE.code, "读卡失败" + StatusCode.SOCKET_SYS_CODE.code)
                    if (!autoRetry) {
                        onRetry()
                    } else {
                        idle = true
                    }
                    return@Runnable
                }
                retryCount++
                LogUtils.i("readcard", "socket开启")
                // Connecting with this as listener hands further control to the socket callbacks;
                // the task itself ends here.
                SocketManager.connect(this)
            } catch (e: Exception) {
                sendStatus(StatusCode.READCARD_FAILE.code, "未知异常" + e.message)
                LogUtils.e("readcard", "未知异常" + e.message)
                if (!autoRetry) onRetry() else idle = true
            }
        })
    }

    /**
     * Gets the card's DN from the device unless a 64-character DN is already cached, then builds
     * the DN command and calls decodeByServer.
     */
    override fun onTokenValid() {
        try {
            if (TextUtils.isEmpty(dn) || dn.length != 64) {
                val dnResp = ReadCardUtils.localCmdUsbXZKJ(0, 0, ApduConstants.dataTagGroups[0])
                // The DN reply must be 32 bytes, which gives the 64 hex characters checked above.
                // A wrong length or an all-zero reply retries through cancelPending(true) without
                // a new search.
                if (dnResp == null || dnResp.size != 32) {
                    dn = ""
                    sendStatus(StatusCode.READCARD_READING.code, "dn码失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                    cancelPending(true)
                    return
                }
                if (BytesUtils.isByteArrayAllZero(dnResp)) {
                    dn = ""
                    sendStatus(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                    cancelPending(true)
                    return
                }
                val dnStr = BytesUtils.bytesToHexString(dnResp)
                // A DN that differs from the cached one means another card, so the cached sector
                // blocks are cleared.
                if (dnStr != dn) {
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    fingerprintData = null
                }
                dn = dnStr
                LogUtils.i("readcard", "获取DN成功：" + dn)
            }
            val cmdHeader = byteArrayOf(0x06.toByte(), 0x02.toByte())
            val dnBytes = BytesUtils.hexStringToBytes(dn)
            // The payload is 0x06 0x02 followed by the 32 DN bytes, 34 bytes in all.
            pendingRequest = ReadCardUtils.socketCmd(0, cmdHeader + dnBytes)
            LogUtils.e("readcard", "-------------------------pendingRequest")
            decodeByServer()
        } catch (e: Exception) {
            // Any exception, including a malformed dn string, is treated as a retryable server
            // failure.
            sendStatus(StatusCode.READCARD_READING.code, "服务器解码失败:1，重试中")
            cancelPending(true)
        }
    }

    /**
     * Second decode step: forwards the server's command to the device, collects two device
     * replies, sends them back to the server and waits for the reply tagged "BBB2".
     */
    override fun handleRepData(data: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================2===========================")
        try {
            val equipCmd: ByteArray?
            val repData = data?.data!!
            val equipCmdLen: Int = repData.size
            // Drop the 3-byte header and the trailing byte of the server reply
            equipCmd = ByteArray(equipCmdLen - 4)
            // Example: a 20-byte reply yields a 16-byte command taken from indices 3 to 18. Null
            // data or a reply shorter than 4 bytes throws, and the catch retries.
            System.arraycopy(repData, 3, equipCmd, 0, equipCmd.size)
            val findData = ReadCardUtils.localCmdUsbXZKJ(0, 1 , ApduConstants.headerTag5 + equipCmd)
            if (findData == null) {
                sendStatus(StatusCode.READCARD_READING.code, "本地通信失败1,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(true)
                return
            }
            // Only the first 8 bytes of each device reply are forwarded. A shorter reply throws
            // and is retried through the catch.
            val findDataCopy = findData.copyOfRange(0, 8)
            LogUtils.i("readcard", "--------findDataCopy长度: ${findDataCopy.size}")
            val inCheckData = ReadCardUtils.localCmdUsbXZKJ(0, 1 , ApduConstants.headerTag5 + ApduConstants.readBinaryCommand)
            if (inCheckData == null) {
                sendStatus(StatusCode.READCARD_READING.code, "本地通信失败2,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(true)
                return
            }
            val inCheckDataCopy = inCheckData.copyOfRange(0, 8)
            LogUtils.i("readcard", "--------inCheckDataCopy长度: ${inCheckDataCopy.size}")
            val cardCmdHeader = byteArrayOf(0x06, 0x02)
            // The request is 0x06 0x02 plus the two 8-byte slices, 18 bytes in all.
            val cmd = cardCmdHeader + findDataCopy + inCheckDataCopy
            val decodeCmd = ReadCardUtils.socketCmd(1, cmd)!!
            SocketManager.sendMessage(decodeCmd)
            val sock2Data = SocketManager.socketReadMsg("BBB2")
            if (sock2Data == null) {
                sendStatus(StatusCode.READCARD_READING.code, "服务器解码失败2，重试中")
                cancelPending(true)
                return
            }
            if (sock2Data.success) {
                handleSocketResult(sock2Data)
                return
            }
            // An expired token, a busy server or a timeout retries the same card without a new
            // search; any other message ends this card with a failure.
            if (isTokenExpired(sock2Data.msg) || isBusy(sock2Data.msg) || isOutTime(sock2Data.msg)) {
                cancelPending(true)
                return
            }
            SocketManager.closeSocket()
            sendStatus(StatusCode.READCARD_FAILE.code, "读卡失败，" + sock2Data.msg)
            if (!autoRetry) onRetry() else idle = true
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:2")
            sendStatus(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            cancelPending(true)
        }
    }

    /**
     * Does nothing until handleSocketResult has set readingData, so sector reads happen only after
     * the server steps complete.
     */
    override fun onSectorRead(sectorId: Int) {
        if (!readingData) return
        // sectorId indexes dataTagGroups directly and also picks the block field. Only sectors 3
        // to 6 are kept; replies for other ids are read and discarded.
        val cmd = ApduConstants.dataTagGroups[sectorId]
        val sectorResp = ReadCardUtils.localCmdUsbXZKJ(0, sectorId, cmd)
        when (sectorId) {
            3 -> sector3Data = sectorResp
            4 -> sector4Data = sectorResp
            5 -> sector5Data = sectorResp
            6 -> fingerprintData = sectorResp
        }
        // A null reply is stored into its block first. Then readingData is cleared so later sector
        // reads stop, and the card is retried without a new search.
        if (sectorResp == null) {
            readingData = false
            sendStatus(StatusCode.READCARD_READING.code, "扇区数据异常，重试中")
            cancelPending(true)
            return
        }
    }

    /**
     * In one-shot mode every final status, success or failure, also sets idle, so any path that
     * reports one ends the session.
     */
    override fun sendStatus(status: Int, msg: String) {
        super.sendStatus(status, msg)
        if (StatusCode.READCARD_FAILE.code == status || StatusCode.READCARD_SUCCESS.code == status) {
            if (autoRetry) {
                idle = true
            }
        }
    }

    override fun onReadSuccess() {
        if (Constant.OPEN_VOICE) {
            val usbHidDevice = UsbHidDeviceXZKJ.getInstance()
            usbHidDevice.usbWriteMsg(usbHidDevice.pushDataFormat(ApduConstants.selectSubCmd2))
        }
    }

    /**
     * Stops reading without releasing USB. A running task exits at its next idle check, and the
     * socket is closed and the task cancelled.
     */
    override fun readCardStop() {
        LogUtils.i("readcard", "读卡关闭")
        readingData = false
        idle = true
        readCardListener = null
        SocketManager.closeSocket()
        val lastTask = pendingFuture
        if (lastTask != null && !lastTask.isDone) {
            lastTask.cancel(true)
        }
        sendStatus(StatusCode.READCARD_READING.code, "读卡关闭成功")
    }

    /**
     * Also releases the USB device. While Constant.OPEN_USB stays false, cancelPending reports a
     * USB failure instead of scheduling a task.
     */
    override fun readCardReleaseDestory() {
        idCardData = null
        readCardListener = null
        Constant.OPEN_USB = false
        UsbHidDeviceXZKJ.getInstance().restartUsb()
        UsbHidDeviceXZKJ.getInstance().closeUsb()
        val lastTask = pendingFuture
        if (lastTask != null && !lastTask.isDone) {
            lastTask.cancel(true)
        }
    }

    /**
     * Shared entry of the read chain for both start methods and initDevice2. readStatus is reset
     * before onRetry schedules the search.
     */
    fun beginRead() {
        if (readCardListener == null) return
        sendStatus(StatusCode.READCARD_READING.code, "开启读卡")
        readStatus = 0
        onRetry()
    }

    /**
     * Final server step: strips the reply the same way as handleRepData and sends the command to
     * the device. On success it marks readingData and starts reading sectors.
     */
    fun handleSocketResult(sock2Data: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================3===========================")
        try {
            val pushCmd: ByteArray?
            val repData = sock2Data?.data!!
            val pushCmdLen: Int = repData.size
            // Drop the 3-byte header and the trailing byte of the server reply
            pushCmd = ByteArray(pushCmdLen - 4)
            System.arraycopy(repData, 3, pushCmd, 0, pushCmd.size)
            val pushData = ReadCardUtils.localCmdUsbXZKJ(0, 2, ApduConstants.headerTag5 + pushCmd)
            if (pushData == null) {
                sendStatus(StatusCode.READCARD_READING.code, "本地通信检查2失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(true)
                return
            }
            readingData = true
            // When Constant.isOneReadAllCardData is set, readAllSectors runs; otherwise
            // readSectorsFirstTime runs.
            if (!Constant.isOneReadAllCardData) {
                readSectorsFirstTime()
            } else {
                readAllSectors()
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:3")
            // Exceptions here, including null or short reply data, retry the card through
            // cancelPending(true).
            sendStatus(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            cancelPending(true)
        }
    }
}
