/*
 * Reads ID cards and ePassports through a USB-attached SAM, with a socket server doing the
 * decoding and the SAM answering its challenges. The read entry points set shared flags and call
 * startPollTask. cancelPending, or stopReading for passports, submits a background job that
 * connects SocketManager with this reader, and the exchange then runs through the overridden
 * callbacks. onTokenValid sends the card's dn. handleRepData and forwardSocketData pass server
 * commands to the SAM and send its answers back, then the sectors are read through onSectorRead.
 * Each failure calls cancelPending(true), which retries while keeping dn and the cached sector
 * data, up to the readStatus limit.
 */
package app.card.apdu

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.text.TextUtils
import app.card.CardReader.CardReaderDefaults
import app.idcard.socket.SocketManager
import autoupgrade.init.AutoGradeReader
import card.serial.io.ApduCodec
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.extentions.RxLifeScope
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.sam.usb.SamUsbDevice
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import talvadex.read.TalvadexReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * USB SAM 301 读卡器实现：通过 USB 与 SAM 通信读卡，并经 socket 服务器解码。
 */
class SamUsbCardReader : MultiCardReader() {

    /**
     * Every new instance overwrites the global Constant.READCARD_TYPE, so the most recently
     * created reader decides the type.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.SAM_301_USB_NET
    }

    /**
     * The ip and port arguments are not used here. The wrapped listener reads the device serial
     * number before the caller hears of a successful initialisation.
     */
    override fun init(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        SamUsbDevice.init.initDevice(
            context,
            SerialInitListener(initListener, context, appid)
        )
    }

    /**
     * Clears stopped and idle and forces the ID-card path, so that onTokenValid does not take the
     * passport branch left over from an earlier passport read.
     */
    override fun startReading(context: Context, readCardListener: ReadCardListener) {
        CardReaderDefaults.startAutoReading(context, readCardListener)
        this.readCardListener = readCardListener
        stopped = false
        idle = false
        isPassport = false
        SpManager.sdkCode = "C301"
        startPollTask()
    }

    /**
     * Synchronized, so two concurrent calls cannot both see idle as true and start two polls.
     */
    @Synchronized
    override fun startAutoReading(context: Context, readCardListener: ReadCardListener) {
        CardReaderDefaults.startReading(context, readCardListener)
        LogUtils.i("readcard", "开启外部调用单次读卡")
        this.context = context.applicationContext
        autoRetry = true
        this.readCardListener = readCardListener
        SpManager.sdkCode = "C301"
        // Without an open USB link the failure is reported immediately and none of the state below
        // is touched.
        if (!Constant.OPEN_USB) {
            LogUtils.i("readcard", "USB未连接")
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "USB未正常连接")
            return
        }
        // A call made while a read is in progress does nothing.
        if (!idle) {
            return
        }
        // Clearing dn makes onTokenValid read the card's dn again, so a newly placed card is not
        // mistaken for the previous one.
        dn = ""
        idle = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        isPassport = false
        startPollTask()
    }

    /**
     * With rdn true, a retry keeps dn, the sector caches and the attempt counter. With rdn false,
     * a fresh read resets all of them and restarts the timer that distime is measured from.
     */
    override fun cancelPending(rdn: Boolean) {
        handler.removeCallbacksAndMessages(null)
        running = false
        SocketManager.closeSocket()
        // Cancelling the unfinished job first means at most one connection attempt runs at a time.
        pendingFuture?.takeIf { !it.isDone }?.cancel(true)
        if (!Constant.OPEN_USB) {
            sendStatus(
                StatusCode.READCARD_FAILE.code,
                "USB异常，请检查设备" + StatusCode.USB_NOINTERFACE_CODE.code
            )
            return
        }
        if (!rdn) {
            readStatus = 0
            dn = ""
            startTime = SystemClock.elapsedRealtime()
            sector3Data = null
            sector4Data = null
            sector5Data = null
            fingerprintData = null
        }
        pendingFuture = executor.submit(Runnable {
            // The job is skipped when the reader has gone idle, or while a firmware upgrade
            // runs.
            if (idle) return@Runnable
            if (AutoGradeReader.getInstance().isUpgrading) return@Runnable
            try {
                sendStatus(StatusCode.READCARD_START.code, "读卡中...")
                SamUsbDevice.init
                    .readUSBData(64, 100)
                // Cache hit: when local caching is on and the stored card's uuid equals uuid,
                // success is reported from idCardData without contacting the server.
                if (Constant.isOpenLocalCache && idCardData?.uuid == uuid) {
                    idCardData?.distime = SystemClock.elapsedRealtime() - startTime
                    onReadSuccess()
                    sendStatus(StatusCode.READCARD_SUCCESS.code, "解码完成")
                    handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_IMG)
                    return@Runnable
                }
                idCardData = null
                // The check comes before the increment, so a fresh read connects with readStatus
                // 1, 2, 3 and 4. The fifth call sees 4 > 3 and reports a final failure.
                if (readStatus > 3) {
                    LogUtils.i("readcard", "任务失败")
                    sendStatus(StatusCode.READCARD_FAILE.code, "读卡失败" + StatusCode.SOCKET_SYS_CODE.code)
                    return@Runnable
                }
                readStatus++
                LogUtils.i("readcard", "socket开启")
                SocketManager.connect(this)
            } catch (e: Exception) {
                LogUtils.e(tag, "读卡任务异常:${e.message}")
                sendStatus(StatusCode.READCARD_FAILE.code, "读卡失败，" + e.message)
            }
        })
    }

    override fun onTokenValid() {
        // For passports, the whole session goes through TalvadexReader, with the SAM adapter
        // below as transport.
        if (isPassport) {
            readPassportWithSession(SamApduSender())
            return
        }
        try {
            LogUtils.i(
                tag,
                "当前解码进度===========================dn====================="
                        + "======"
            )
            // A dn of exactly 64 hex characters (32 bytes) is reused. Retries therefore skip both
            // APDUs below, and only a first attempt or a cleared dn reads it again.
            if (TextUtils.isEmpty(dn) || (dn!!.length != 64)) {
                val dirBytes = SamUsbDevice
                    .init
                    .sendAPDUWithReturn(
                        NFcCmd.CMD_SectorDN,
                        200,
                        true
                    )
                // Only whether CMD_SectorDN returns null is checked; its bytes are not used.
                if (dirBytes == null) {
                    cancelPending(true)
                    return
                }
                val dnBytes = SamUsbDevice
                    .init
                    .sendAPDUWithReturn(
                        NFcCmd.CMD_READ_DN,
                        200,
                        true
                    )
                if (dnBytes == null) {
                    sendStatus(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                    cancelPending(true)
                    return
                }
                // An all-zero dn counts as a failed read and is retried, just like a missing
                // response.
                if (BytesUtils.isByteArrayAllZero(dnBytes)) {
                    sendStatus(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                    cancelPending(true)
                    return
                }
                val dnStr = BytesUtils.bytesToHexString(dnBytes)
                // A different dn means a different card, so sector data cached from the previous
                // card must not be reused.
                if (dnStr != dn) {
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    fingerprintData = null
                }
                dn = dnStr
            }
            LogUtils.i(tag, "dnData： $dn")
            // The dn request is kept in pendingRequest before decodeByServer is called, so that
            // method can send it.
            val socket1A = ReadCardUtils.socketCmd(-1, BytesUtils.hexStringToBytes(dn))
            pendingRequest = socket1A
            decodeByServer()
        } catch (e: java.lang.Exception) {
            LogUtils.e(tag, "服务器解码异常:1 ---> ${e.message}")
            sendStatus(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            cancelPending(true)
        }
    }

    override fun handleRepData(data: RepSocketData?) {
        LogUtils.i(
            tag,
            "当前解码进度===========================2==========================="
        )
        try {
            // The server payload is framed: the first 3 bytes and the last byte are dropped. For
            // example, a 20-byte payload gives a 16-byte command taken from indices 3 to 18. A
            // payload shorter than 4 bytes throws, and the catch below turns that into a retry.
            val data: ByteArray = data?.data ?: throw java.lang.NullPointerException()
            val cmd = ByteArray(data.size - 4)
            System.arraycopy(data, 3, cmd, 0, cmd.size)
            val snBackBytes = SamUsbDevice
                .init
                .sendAPDUWithReturn(cmd, 200, true)
            if (snBackBytes == null) {
                sendStatus(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败1,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                cancelPending(true)
                return
            }
            // Internal authentication must run after the server's command has gone to the SAM,
            // because its result is sent back together with that command's answer.
            val internalBackBytes = SamUsbDevice
                .init
                .sendAPDUWithReturn(
                    NFcCmd.CMD_InternalAuthentic,
                    200,
                    true
                )
            if (internalBackBytes == null) {
                sendStatus(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败2,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                cancelPending(true)
                return
            }
            // The reply is two zero bytes, then the SAM's answer, then the first 8 bytes of the
            // authentication result. A 10-byte answer therefore gives 2 + 10 + 8 = 20 bytes. An
            // authentication result shorter than 8 bytes throws and is retried.
            val socket2A = ReadCardUtils
                .socketCmd(
                    1,
                    byteArrayOf(0x00, 0x00) + snBackBytes + internalBackBytes.copyOfRange(0, 8)
                )
                ?: throw java.lang.NullPointerException()
            SocketManager.sendMessage(socket2A)
            // Waits for the reply tagged "BBB2". A missing reply is treated as a transient
            // failure.
            val socketData: RepSocketData = SocketManager
                .socketReadMsg("BBB2") ?: run {
                sendStatus(StatusCode.READCARD_READING.code, "服务器解码失败2，重试中")
                cancelPending(true)
                return
            }
            if (socketData.success) {
                forwardSocketData(socketData)
            } else {
                // Token-expired, busy and timeout messages are retried, still subject to the
                // readStatus limit. Any other server error closes the socket and ends the read.
                if (isTokenExpired(socketData.msg) || isBusy(socketData.msg) || isOutTime(socketData.msg)) {
                    cancelPending(true)
                    return
                }
                SocketManager.closeSocket()
                sendStatus(StatusCode.READCARD_FAILE.code, "读卡失败，" + socketData.msg)
            }
        } catch (e: Exception) {
            LogUtils.e(tag, "---------------------------服务器解码异常:2${e.message}")
            sendStatus(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            cancelPending(true)
        }
    }

    override fun onSectorRead(index: Int) {
        LogUtils.i(tag, "nfcReadMsg")
        // running is cleared by any failed sector or by a cancel, so sector reads that are still
        // queued stop here.
        if(!running)return
        // Sector indices 3 to 6 map to CMD_READ_DATA entries 0 to 3.
        val cmdList = NFcCmd.CMD_READ_DATA[index - 3]
        var finalBackBytes: ByteArray? = null
        // The answer to command 0 only has to be non-null. Command 1 starts the buffer and each
        // later answer is appended. For example, answers of 16 bytes to commands 1 and 2 give 32
        // bytes.
        for (i in cmdList.indices) {
            if (!running) break
            val data =
                SamUsbDevice.init.sendAPDUWithReturn(
                    cmdList[i],
                    200,
                    true
                )
            if (data != null) {
                if (i == 0) continue
                if (i == 1) {
                    if (index == 6 && BytesUtils.isByteArrayAllZero(data)) {
                        // 扇区 6 全零时按已读取处理，不再继续读取
                        finalBackBytes = data
                        break
                    }
                    finalBackBytes = data
                    continue
                }
                finalBackBytes =
                    if (finalBackBytes != null)  finalBackBytes + data else null
            } else {
                // A single missing answer discards the whole sector and stops every other sector
                // read through running.
                finalBackBytes = null
                running = false
                break
            }
        }
        // The result is stored even when it is null, so a failed sector also clears its cached
        // copy.
        when (index) {
            3 -> sector3Data = finalBackBytes
            4 -> sector4Data = finalBackBytes
            5 -> sector5Data = finalBackBytes
            6 -> {
                fingerprintData = finalBackBytes
            }
        }
        if (finalBackBytes == null) {
            sendStatus(
                StatusCode.READCARD_READING.code,
                "本地通讯失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code
            )
            cancelPending(true)
        }
    }

    override fun readPassportWithIntent(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        super.readPassportWithIntent(
            context,
            intent,
            documentNumberStr,
            dateOfBirthStr,
            dateOfExpiryStr,
            readCardListener
        )
        // The document number, date of birth and expiry date are stored and the CAN is cleared.
        // isPassport then routes onTokenValid to the passport session.
        this.readCardListener = readCardListener
        documentNumber = documentNumberStr
        dateOfBirth = dateOfBirthStr
        dateOfExpiry = dateOfExpiryStr
        canNumber = ""
        stopped = false
        idle = false
        isPassport = true
        SpManager.sdkCode = "C302"
        startPollTask()
    }

    override fun readCanWithIntent(
        context: Context,
        intent: Intent,
        canNumber: String,
        readCardListener: ReadCardListener
    ) {
        // A CAN read is the reverse: the three credentials are cleared and only the CAN is kept.
        super.readCanWithIntent(context, intent, canNumber, readCardListener)
        this.readCardListener = readCardListener
        documentNumber = ""
        dateOfBirth = ""
        dateOfExpiry = ""
        this.canNumber = canNumber
        stopped = false
        idle = false
        isPassport = true
        SpManager.sdkCode = "C302"
        startPollTask()
    }

    override fun stopReading() {
        super.stopReading()
        running = false
        SocketManager.closeSocket()
        pendingFuture?.takeIf { !it.isDone }?.cancel(true)
        if (!Constant.OPEN_USB) {
            sendStatus(
                StatusCode.READCARD_FAILE.code,
                "USB异常，请检查设备" + StatusCode.USB_NOINTERFACE_CODE.code
            )
            return
        }
        // The passport cache counts only when all three stored credentials match the current ones.
        // On a hit, success is reported and the reader goes idle without any USB or socket
        // traffic.
        startTime = SystemClock.elapsedRealtime()
        if (Constant.isOpenLocalCache && (passportData?.documentNumber == documentNumber)
            && (passportData?.dateOfBirth == dateOfBirth)
            && (passportData?.dateOfExpiry == dateOfExpiry)
        ) {
            passportData?.duration = SystemClock.elapsedRealtime() - startTime
            sendStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_IMG)
            idle = true
        } else {
            passportData = null
            // This job has the same guards as the one in cancelPending, but it has no attempt
            // counter.
            pendingFuture = executor.submit(Runnable {
                if (idle) return@Runnable
                if (AutoGradeReader.getInstance().isUpgrading) return@Runnable
                try {
                    sendStatus(StatusCode.READCARD_START.code, "读卡中...")
                    SamUsbDevice.init
                        .readUSBData(64, 100)
                    LogUtils.i("readcard", "socket开启")
                    SocketManager.connect(this)
                } catch (e: java.lang.Exception) {
                    LogUtils.e(tag, "护照读取任务异常:${e.message}")
                    sendStatus(StatusCode.READCARD_FAILE.code, "读卡失败，" + e.message)
                }
            })
        }
    }

    override fun checkFP(fp: Byte, outTime: Long) {
        // Without finger mode, or when fingerInfo gives nothing for fp, the check fails at once
        // without touching USB.
        if (!fingerMode) {
            readCardListener?.onCheckFP(false, "当前设备不支持内部核验", ByteArray(0))
            return
        }
        val fpInfo = ApduCodec.encodeFingerprint(fp)
        if (fpInfo.isEmpty()) {
            readCardListener?.onCheckFP(false, "核验失败，指位信息不符合", ByteArray(0))
            return
        }
        // The timeout is counted from this moment, before the coroutine starts.
        val startTime = SystemClock.elapsedRealtime()
        RxLifeScope()
            .launch(
                {
                    val result = withContext(Dispatchers.IO) {
                        var success = false
                        var template = ByteArray(0)
                        var needSend = true
                        // The loop ends on success, when reading is stopped, when USB closes, or
                        // when outTime milliseconds have passed. The time check comes at the end
                        // of each pass, so at least one read happens.
                        while (!stopped && Constant.OPEN_USB) {
                            if (needSend) {
                                // The command is 0x31 0x00, then the ASCII bytes of a random hex
                                // string, then fp. It is framed before being written.
                                val cmd = byteArrayOf(0x31, 0x00) +
                                        (TurnsUtils.randomHexString(16).toByteArray() + fp)
                                val out = ApduCodec.encode(cmd)
                                SamUsbDevice.init.write(out, out.size)
                            }
                            val resp = SamUsbDevice.init.readSAM(1024, 1000)
                            // An all-zero read means no answer yet, so the next pass only reads
                            // again and does not send a new command.
                            needSend = !BytesUtils.isByteArrayAllZero(resp)
                            // A match needs at least 10 bytes with byte 9 equal to 0x90. The
                            // template is everything after byte 9 except the last byte, so a
                            // 30-byte response gives 19 template bytes.
                            if (resp.size >= 10 && resp[9] == 0x90.toByte()) {
                                success = true
                                template = resp.copyOfRange(10, resp.size - 1)
                                break
                            }
                            val elapsed = SystemClock.elapsedRealtime() - startTime
                            if (elapsed >= outTime) break
                        }
                        Pair(success, template)
                    }
                    if (result.first) {
                        readCardListener?.onCheckFP(true, "核验完成", result.second)
                    } else {
                        readCardListener?.onCheckFP(false, "核验失败", ByteArray(0))
                    }
                },
                {
                    // Any throwable in the block above is reported as a failed check carrying its
                    // message.
                    readCardListener?.onCheckFP(false, "核验异常，${it.message}", ByteArray(0))
                },
                {
                    // Tells the listener that the fingerprint check has started, passing fpInfo.
                    readCardListener?.onReadCardState(StatusCode.CHECK_FP_START.code, fpInfo)
                },
                {}
            )
    }

    fun forwardSocketData(data: RepSocketData?) {
        LogUtils.i(
            tag,
            "当前解码进度===========================3==========================="
        )
        try {
            // Uses the same framing as handleRepData: 3 leading bytes and 1 trailing byte are
            // stripped from the server payload.
            val data: ByteArray = data?.data ?: throw java.lang.NullPointerException()
            val cmd = ByteArray(data.size - 4)
            System.arraycopy(data, 3, cmd, 0, cmd.size)
            val dsBackBytes = SamUsbDevice
                .init
                .sendAPDUWithReturn(cmd, 200, true)
            if (dsBackBytes == null) {
                sendStatus(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败3,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                cancelPending(true)
                return
            }
            // running must be true before any sector is read, because onSectorRead returns at once
            // while it is false.
            running = true
            // Constant.isOneReadAllCardData decides whether readAllSectors or readSectorsFirstTime
            // runs.
            if (!Constant.isOneReadAllCardData) {
                readSectorsFirstTime()
            } else {
                readAllSectors()
            }
        } catch (e: Exception) {
            LogUtils.e(tag, "---------------------------服务器解码异常:3${e.message}")
            sendStatus(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            cancelPending(true)
        }
    }

    /** 适配器：把 SamUsbDevice 的 APDU 发送包装成护照读取所需的 ApduTransceiver。 */
    private class SamApduSender : TalvadexReader.ApduTransceiver {
        /**
         * Passes the session's timeout straight through and uses the two-argument form of
         * sendAPDUWithReturn.
         */
        override fun transceive(apdu: ByteArray, timeout: Int): ByteArray? =
            SamUsbDevice.init.sendAPDUWithReturn(apdu, timeout)
    }

    /**
     * SAM USB 初始化回调：成功后读取设备序列号，保存 SNH 与硬件号，
     * 并在返回消息后追加 SN 与固件版本号。
     */
    private class SerialInitListener(
        private val listener: InitListener,
        private val context: Context,
        private val appId: String
    ) : InitListener {
        override fun onResponse(code: Int, msg: String) {
            var message = msg
            // Only a successful initialisation triggers the serial number query. Any other code is
            // forwarded unchanged.
            if (code == StatusCode.ININ_OK.code) {
                // 读取设备序列号，失败重试
                var retry = 0
                val resp = run {
                    var result: Pair<Boolean, ByteArray>?
                    do {
                        // retry rises after each attempt and the loop continues while it is at
                        // most 3. That allows four attempts in total when the response is null or
                        // empty every time.
                        result = ApduCodec.parseSamResponse(
                            SamUsbDevice.init
                                .sendAndReadSAM(ApduCodec.encode(byteArrayOf(0xA0.toByte(), 18)), 64, 50)
                        )
                        retry++
                    } while ((result == null || result.second.isEmpty()) && retry <= 3)
                    result
                }
                if (resp == null || resp.second.isEmpty()) {
                    listener.onResponse(StatusCode.ININ_FAILE.code, "初始化失败，未获取到设备序列号")
                    return
                }
                // The serial number is the SAM payload decoded with the default charset, with
                // surrounding whitespace trimmed.
                val sn = String(resp.second).trim()
                message += " SN:$sn"
                val deviceId = DevicesUtils.getDeviceId(context)
                Constant.hardwareNumber = sn
                // SNH joins the app id, serial number and device id with "&", so "A", "S" and "D"
                // give "A&S&D". It is persisted together with the hardware number.
                Constant.SNH = "$appId&$sn&$deviceId"
                SpManager.SNH = Constant.SNH
                SpManager.hardwareNumber = sn
                message += " 固件版本号:" + Constant.firmwareVersion
            }
            listener.onResponse(code, message)
        }
    }

}
