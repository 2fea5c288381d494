/*
 * Reads ID cards and passports through a serial SAM module, with the decoding done by a remote
 * server through SocketManager. An ID card attempt starts in cancelPending, which resets or keeps
 * per-card state and queues a job that connects the socket. onTokenValid then fetches the
 * card's DN and sends it to the server. handleRepData relays the server's reply to the
 * module and returns internal-authentication data to the server, and handleAuthResponse relays the
 * second reply and reads sectors through onSectorRead. Each recoverable failure calls
 * cancelPending(true), which keeps the DN and cached sectors and counts retries.
 */
package app.sam.serial

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.text.TextUtils
import app.idcard.socket.SocketManager
import app.card.apdu.MultiCardReader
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
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * SAM 301 串口 + Socket 模式读卡器
 *
 * <p>本地取 DN → 服务器解码 → 下发解码数据 / 内部认证 → 服务器解码 →
 * 分扇区读取 → 结果上报；以及护照 / CAN 两条读取路径。</p>
 */
class Sam301SocketReader : MultiCardReader() {

    init {
        // Sets the process-wide read mode to serial-port SAM with network decoding. Every new
        // instance overwrites whatever reader type was set before.
        Constant.READCARD_TYPE = ReadCardType.SAM_301_SERIALPORT_NET
    }

    //region 初始化

    override fun initWithDevice(
        context: Context,
        appId: String,
        device: File,
        baud: Int,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        super.initWithDevice(context, appId, device, baud, ip, port, initListener)
        val usbInterface = device
        // A missing device file fails init at once: the serial device is never opened and the
        // wrapping listener is never installed.
        if (!usbInterface.exists()) {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        // The server address is overwritten only when both an ip and a nonzero port are given;
        // otherwise the earlier Constant and SpManager values stay in effect.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        // The serial port stays marked closed until SerialNumberInitListener has read the device
        // serial. Until then, reads that check OPEN_SERIALPORT fail.
        Constant.OPEN_USB = false
        Constant.OPEN_SERIALPORT = false
        Constant.SNH = appId
        val deviceId = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        SpManager.token = ""
        SpManager.appid = appId
        val samDevice = SamSerialDevice.init
        // The wrapper is installed before open is called. On ININ_OK it adds the serial-number
        // query before passing the status on to the caller's listener.
        samDevice.listener = SerialNumberInitListener(initListener, context, appId)
        samDevice.open(context, usbInterface, baud)
    }

    //endregion

    //region 开始读取 / 启动轮询

    /** 读身份证：重置状态后开始轮询 */
    override fun startReading(context: Context, readCardListener: ReadCardListener) {
        super.startReading(context, readCardListener)
        this.readCardListener = readCardListener
        // Unlike startAutoReading, this path checks neither idle nor the serial port. It always
        // clears the stop and passport flags and restarts polling.
        stopped = false
        idle = false
        isPassport = false
        // C301 marks ID card reading; both passport entry points use C302.
        SpManager.sdkCode = "C301"
        startConnectionPolling()
    }

    /** 外部调用单次读卡：串口未连接时直接回调失败，空闲时才重新开始轮询 */
    @Synchronized
    override fun startAutoReading(context: Context, readCardListener: ReadCardListener) {
        super.startAutoReading(context, readCardListener)
        LogUtils.i("readcard", "开启外部调用单次读卡")
        this.context = context.applicationContext
        // autoRetry is set before the port check, so it stays set even when the call fails
        // below.
        autoRetry = true
        this.readCardListener = readCardListener
        SpManager.sdkCode = "C301"
        // Reports failure without touching idle, so a later call can start once the serial
        // number has been read.
        if (!Constant.OPEN_SERIALPORT) {
            LogUtils.i("readcard", "串口未连接")
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "串口未正常连接")
            return
        }
        // Only an idle reader restarts. Because the method is synchronized, two concurrent calls
        // cannot both see idle as false-to-start and launch two polling loops.
        if (!idle) {
            return
        }
        // Clearing the DN makes the next attempt read it from the card instead of reusing the
        // previous card's value.
        dn = ""
        idle = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        isPassport = false
        startConnectionPolling()
    }

    /**
     * Polls the module for a card (its card state, up to six times, as the local loop finds). A card found has
     * its UID read as uuid, which the local-cache check in cancelPending compares, and starts a fresh attempt
     * through cancelPending(false). The poll task lasts until that attempt and its retries have ended, so a
     * start while it runs is ignored. With no card the read fails.
     */
    private fun startConnectionPolling() {
        if (stopped) return
        if (pollTask?.isDone == false) return // 正在读卡
        pollTask = pollExecutor.submit {
            for (i in 0..5) {
                if (stopped) return@submit
                val state = exchangeSamPacket().first
                if (state != 1 && state != 2 && state != 200) continue
                val uid = SamSerialDevice.init.transmitApdu(NFcCmd.CMD_READ_UUID, 200, true) ?: continue
                uuid = BytesUtils.bytesToHexString(uid)
                cancelPending(false)
                // Waits on the single-thread pool until no attempt is queued or running any more.
                do {
                    val attempt = pendingFuture
                    executor.submit {}.get()
                } while (attempt !== pendingFuture)
                return@submit
            }
            sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.FIND_CARD_FAIL.msg)
            if (!autoRetry) onRetry() else idle = true
        }
    }

    //endregion

    //region 解码流程

    override fun cancelPending(isAgainUid: Boolean) {
        // Runs before each ID card attempt. It drops pending handler messages, stops sector
        // reading, closes the socket and cancels the queued job, then schedules a new one.
        handler.removeCallbacksAndMessages(null)
        readingData = false
        SocketManager.closeSocket()
        pendingFuture?.let { if (!it.isDone) it.cancel(true) }
        if (!Constant.OPEN_SERIALPORT) {
            sendStatus(StatusCode.READCARD_FAILE.code, "USB异常，请检查设备" + StatusCode.USB_NOINTERFACE_CODE.code)
            return
        }
        // A fresh attempt (isAgainUid false) resets the retry count, DN, timer and sector caches.
        // A retry keeps them, so a card whose DN is unchanged reuses sectors already read.
        if (!isAgainUid) {
            retryCount = 0
            dn = ""
            startTime = SystemClock.elapsedRealtime()
            sector3Data = null
            sector4Data = null
            sector5Data = null
            fingerprintData = null
        }
        // Attempts run one at a time on the single-thread pool. The job does nothing if the reader
        // has gone idle or an upgrade is running by the time it starts.
        pendingFuture = executor.submit {
            if (idle || AutoGradeReader.getInstance().isUpgrading) return@submit
            // Any exception in the job reports failure and leaves the reader idle.
            try {
                sendStatus(StatusCode.READCARD_START.code, "读卡中...")
                SamSerialDevice.init.readData(64, 100)
                // When local cache is on and the uuid matches the stored idCardData, the stored
                // result is reported again, with distime measured from startTime, and no socket is
                // opened.
                if (Constant.isOpenLocalCache && idCardData?.uuid == uuid) {
                    idCardData?.distime = SystemClock.elapsedRealtime() - startTime
                    onReadSuccess()
                    sendStatus(StatusCode.READCARD_SUCCESS.code, "解码完成")
                    handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_IMG)
                } else {
                    idCardData = null
                    // Retry limit: a fresh attempt sets retryCount to 0 and each connect
                    // increments it. Connects therefore happen at counts 0 to 3, and the fifth
                    // attempt, seeing 4, reports failure.
                    if (retryCount > Constant.maxretryCount) {
                        LogUtils.i("readcard", "任务失败")
                        sendStatus(StatusCode.READCARD_FAILE.code, "读卡失败" + StatusCode.SOCKET_SYS_CODE.code)
                    } else {
                        retryCount++
                        LogUtils.i("readcard", "socket开启")
                        SocketManager.connect(this)
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(tag, "读卡异常:${e.message}")
                sendStatus(StatusCode.READCARD_FAILE.code, "读卡失败")
                idle = true
            }
        }
    }

    override fun onTokenValid() {
        // In passport mode this callback runs an e-passport session over the serial device instead
        // of the DN flow.
        if (isPassport) {
            readPassportWithSession(RawCommandSender())
        } else {
            try {
                LogUtils.i(tag, "当前解码进度===========================dn===========================")
                // dn码为空 或者 长度不为64则重新获取dn码
                if (TextUtils.isEmpty(dn) || dn.length != 64) {
                    // The reply to CMD_SectorDN is only checked for null; a null reply retries
                    // without a status message.
                    if (SamSerialDevice.init.transmitApdu(NFcCmd.CMD_SectorDN, 200, true) == null) {
                        cancelPending(true)
                        return
                    }
                    val dnData = SamSerialDevice.init.transmitApdu(NFcCmd.CMD_READ_DN, 200, true)
                    if (dnData == null) {
                        sendStatus(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                        cancelPending(true)
                        return
                    }
                    // An all-zero DN reply is handled like a null one: a status message, then a
                    // retry.
                    if (BytesUtils.isByteArrayAllZero(dnData)) {
                        sendStatus(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                        cancelPending(true)
                        return
                    }
                    // A 64-character hex DN comes from a 32-byte reply. DNs of other lengths are
                    // still stored, but they fail the length check on the next attempt and are
                    // read again.
                    val dnHex = BytesUtils.bytesToHexString(dnData)
                    // DN 与上次不同时清空已缓存的扇区数据
                    if (dnHex != dn) {
                        sector3Data = null
                        sector4Data = null
                        sector5Data = null
                        fingerprintData = null
                    }
                    dn = dnHex
                }
                LogUtils.i(tag, "dnData： $dn")
                // 下发dn码到服务器进行解码
                pendingRequest = ReadCardUtils.socketCmd(-1, BytesUtils.hexStringToBytes(dn))
                decodeByServer()
            } catch (e: Exception) {
                // Any exception, including a failed hex conversion, logs and retries with the DN
                // and sectors kept.
                LogUtils.e(tag, "服务器解码异常:1 ---> ${e.message}")
                sendStatus(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
                cancelPending(true)
            }
        }
    }

    /**
     * Handles the server's decode reply. It relays the payload to the module, collects
     * internal-authentication data, and sends both to the server in a second request; the BBB2
     * reply decides the next step.
     */
    override fun handleRepData(serverRep: RepSocketData?) {
        LogUtils.i(tag, "当前解码进度===========================2===========================")
        try {
            // A null reply or null data throws here, and the catch turns that into a retry.
            val fullData = serverRep?.data!!
            // 去掉首 3 字节和末 1 字节
            val decodePayload = ByteArray(fullData.size - 4)
            // For a 20-byte reply this copies indices 3 to 18 into a 16-byte array. A reply
            // shorter than 4 bytes gives a negative size, which throws and leads to a retry.
            System.arraycopy(fullData, 3, decodePayload, 0, decodePayload.size)
            val decodeRep = SamSerialDevice.init.transmitApdu(decodePayload, 200, true)
            if (decodeRep == null) {
                sendStatus(StatusCode.READCARD_READING.code, "本地通信失败1,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(true)
                return
            }
            // 取内部认证数据
            val checkRep = SamSerialDevice.init.transmitApdu(NFcCmd.CMD_InternalAuthentic, 200, true)
            if (checkRep == null) {
                sendStatus(StatusCode.READCARD_READING.code, "本地通信失败2,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(true)
                return
            }
            // 发送认证数据到服务器解析
            val cmd = ReadCardUtils.socketCmd(
                1, byteArrayOf(0x00, 0x00) + decodeRep + checkRep.copyOfRange(0, 8)
            ) ?: throw NullPointerException()
            // The body is two zero bytes, the full module reply and the first 8 bytes of the
            // authentication reply; a 2-byte module reply gives 12 bytes. An authentication reply
            // shorter than 8 bytes throws in copyOfRange and is retried.
            SocketManager.sendMessage(cmd)

            // 读取服务器 BBB2 应答
            val authRep = SocketManager.socketReadMsg("BBB2")
            when {
                authRep == null -> {
                    sendStatus(StatusCode.READCARD_READING.code, "服务器解码失败2，重试中")
                    cancelPending(true)
                }

                // 服务器回复成功
                authRep.success -> {
                    handleAuthResponse(authRep)
                }

                // token 过期、繁忙或超时则重试
                isTokenExpired(authRep.msg) || isBusy(authRep.msg) || isOutTime(authRep.msg) -> {
                    // These three cases retry silently, with no status callback before
                    // cancelPending.
                    cancelPending(true)
                }

                else -> {
                    // Any other server error is final: the socket is closed, failure is reported
                    // with the server's message, and there is no retry.
                    SocketManager.closeSocket()
                    sendStatus(StatusCode.READCARD_FAILE.code, "读卡失败，${authRep.msg}")
                }
            }
        } catch (e: Exception) {
            LogUtils.e(tag, "---------------------------服务器解码异常:2${e.message}")
            sendStatus(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            cancelPending(true)
        }
    }

    /**
     * Reads one sector (3 to 5, or 6 for fingerprints) with command list CMD_READ_DATA[selSector -
     * 3] and stores the result in the matching cache field. A failed transfer stores null and
     * triggers a retry.
     */
    override fun onSectorRead(selSector: Int) {
        LogUtils.i(tag, "nfcReadMsg")
        // Returns without storing anything if reading was stopped before this call, for example by
        // cancelPending.
        if (!readingData) {
            return
        }
        var totalBytes: ByteArray? = null
        val readCmds = NFcCmd.CMD_READ_DATA[selSector - 3]
        // 第一条指令只校验返回，从第二条开始拼接数据
        for ((i, cmd) in readCmds.withIndex()) {
            // Stopping mid-loop keeps the bytes gathered so far, and they are stored below as the
            // sector's value.
            if (!readingData) {
                break
            }
            val rep = SamSerialDevice.init.transmitApdu(cmd, 200, true)
            if (rep == null) {
                // 任一步传输失败则停止读取
                readingData = false
                totalBytes = null
                break
            }
            // With replies A, B and C for three commands, the stored value is B followed by C. A
            // list with a single command leaves totalBytes null and triggers the retry below.
            if (i == 1) {
                totalBytes = rep
                // 指纹扇区第二条返回全零时直接结束
                if (selSector == 6 && BytesUtils.isByteArrayAllZero(rep)) {
                    break
                }
            } else if (i > 1) {
                totalBytes = totalBytes?.plus(rep)
            }
        }
        when (selSector) {
            3 -> sector3Data = totalBytes
            4 -> sector4Data = totalBytes
            5 -> sector5Data = totalBytes
            6 -> fingerprintData = totalBytes
        }
        // A failure here reruns the whole decode through cancelPending(true). Sectors stored
        // earlier survive as long as the DN stays the same.
        if (totalBytes == null) {
            sendStatus(StatusCode.READCARD_READING.code, "本地通讯失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
            cancelPending(true)
        }
    }

    //endregion

    //region 护照读护照功能

    /** 使用证件号、出生日期、有效期读护照 */
    override fun readPassportWithIntent(
        context: Context,
        intent: Intent,
        documentNumber: String,
        birthDate: String,
        expiryDate: String,
        readCardListener: ReadCardListener
    ) {
        super.readPassportWithIntent(context, intent, documentNumber, birthDate, expiryDate, readCardListener)
        this.readCardListener = readCardListener
        // The three MRZ values are the access key; the CAN is emptied so that only one access
        // method is set.
        this.documentNumber = documentNumber
        dateOfBirth = birthDate
        dateOfExpiry = expiryDate
        val canNumber = ""
        this.canNumber = canNumber
        stopped = false
        idle = false
        isPassport = true
        SpManager.sdkCode = "C302"
        startConnectionPolling()
    }

    /** 使用 CAN 号读护照 */
    override fun readCanWithIntent(context: Context, intent: Intent, canNumber: String, readCardListener: ReadCardListener) {
        super.readCanWithIntent(context, intent, canNumber, readCardListener)
        this.readCardListener = readCardListener
        // The MRZ fields are emptied so that the CAN is the only key.
        val documentNumber = ""
        this.documentNumber = documentNumber
        val dateOfBirth = ""
        this.dateOfBirth = dateOfBirth
        val dateOfExpiry = ""
        this.dateOfExpiry = dateOfExpiry
        this.canNumber = canNumber
        stopped = false
        idle = false
        isPassport = true
        SpManager.sdkCode = "C302"
        startConnectionPolling()
    }

    /** 护照读取：命中本地缓存直接上报，否则开启 socket 读取 */
    override fun stopReading() {
        super.stopReading()
        // Starts a passport attempt after stopping any current one: sector reads end, the socket
        // closes and the queued job is cancelled.
        readingData = false
        SocketManager.closeSocket()
        pendingFuture?.let { if (!it.isDone) it.cancel(true) }

        if (!Constant.OPEN_SERIALPORT) {
            sendStatus(StatusCode.READCARD_FAILE.code, "USB异常，请检查设备" + StatusCode.USB_NOINTERFACE_CODE.code)
            return
        }
        startTime = SystemClock.elapsedRealtime()
        // A cache hit needs local cache on and the stored passportData to match all three MRZ
        // values. The stored data is then reported again and the reader marked idle, without
        // opening a socket.
        if (Constant.isOpenLocalCache
            && passportData?.documentNumber == documentNumber
            && passportData?.dateOfBirth == dateOfBirth
            && passportData?.dateOfExpiry == dateOfExpiry
        ) {
            // 使用本地缓存的护照数据上报
            passportData?.duration = SystemClock.elapsedRealtime() - startTime
            sendStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_IMG)
            idle = true
        } else {
            // 没有缓存上次读取结果，清空
            passportData = null
            // 连接服务器开始读取
            pendingFuture = executor.submit {
                if (idle || AutoGradeReader.getInstance().isUpgrading) {
                    return@submit
                }
                try {
                    sendStatus(StatusCode.READCARD_START.code, "读卡中...")
                    SamSerialDevice.init.readData(64, 100)
                    LogUtils.i("readcard", "socket开启")
                    SocketManager.connect(this)
                } catch (e: Exception) {
                    LogUtils.e(tag, "读卡异常:${e.message}")
                    sendStatus(StatusCode.READCARD_FAILE.code, "读卡失败")
                    idle = true
                }
            }
        }
    }

    //endregion

    //region 指纹核验

    override fun checkFP(fp: Byte, outTime: Long) {
        // Unsupported devices and unknown finger positions are rejected at once with an empty byte
        // array.
        if (!fingerMode) {
            readCardListener?.onCheckFP(false, "当前设备不支持内部核验", ByteArray(0))
            return
        }
        val fingerprint = ApduCodec.encodeFingerprint(fp)
        if (fingerprint.isEmpty()) {
            readCardListener?.onCheckFP(false, "核验失败，指位信息不符合", ByteArray(0))
            return
        }
        val startTime = SystemClock.elapsedRealtime()
        RxLifeScope().launch({
            val isCheck: Pair<Boolean, ByteArray> = withContext(Dispatchers.IO) {
                // Polls the module until a success reply, a timeout or a stop. If stopped is set
                // or the port is closed before the first pass, the result is failure with empty
                // data.
                var newRep = ByteArray(0)
                var isSuccess = false
                var loop = true
                while (!stopped && Constant.OPEN_SERIALPORT) {
                    // 发送指纹识别指令到模块
                    if (loop) {
                        // The command body is 0x31 0x00, the character bytes of
                        // TurnsUtils.randomHexString(16), then the finger-position byte, wrapped
                        // by ApduCodec.
                        val command = ApduCodec.encode(byteArrayOf(
                            0x31.toByte(), 0x00
                        ) + TurnsUtils.randomHexString(16).toByteArray() + fp)
                        SamSerialDevice.init.writeData(command, command.size)
                    }
                    val rep = SamSerialDevice.init.readSamData(1024, 1000)
                    val isRep: Boolean
                    // An all-zero reply means nothing has arrived yet, so the next pass only reads
                    // again without resending. Any other failed reply leads to a resend.
                    loop = !BytesUtils.isByteArrayAllZero(rep)
                    // Byte 9 is the status. 0x90 means success, and the data runs from byte 10 up
                    // to the byte before the last, so a 15-byte reply yields 4 data bytes.
                    if (rep.size < 10) {
                        isSuccess = false
                        isRep = isSuccess
                    } else if (rep[9] == 0x90.toByte()) {
                        isSuccess = true // 提取返回数据
                        isRep = isSuccess
                        newRep = rep.copyOfRange(10, rep.size - 1)
                    } else {
                        isSuccess = false
                        isRep = isSuccess
                    }
                    // 核验到数据直接返回，超过时间返回失败
                    if (isRep || SystemClock.elapsedRealtime() - startTime >= outTime) {
                        break
                    }
                }
                return@withContext Pair(isSuccess, newRep)
            }
            if (isCheck.first) {
                readCardListener?.onCheckFP(true, "核验完成", isCheck.second)
            } else {
                readCardListener?.onCheckFP(false, "核验失败", ByteArray(0))
            }
        }, {
            // An exception thrown in the polling block is reported as a failed check, with its
            // message.
            readCardListener?.onCheckFP(false, "核验异常，" + it.message, ByteArray(0))
        }, {
            // Reports CHECK_FP_START with the finger-position hex.
            readCardListener?.onReadCardState(StatusCode.CHECK_FP_START.code, fingerprint)
        }, {})
    }

    //endregion

    //region 内部辅助方法

    /** 服务器解码成功后：下发返回数据到模块，再按配置读取扇区 */
    fun handleAuthResponse(authRep: RepSocketData?) {
        LogUtils.i(tag, "当前解码进度===========================3===========================")
        try {
            // Same framing as the decode reply: the first 3 bytes and the last byte are dropped
            // before the data is relayed to the module.
            val fullData = authRep?.data!!
            val tlvData = ByteArray(fullData.size - 4)
            System.arraycopy(fullData, 3, tlvData, 0, tlvData.size)
            // 下发服务器返回的数据到模块
            if (SamSerialDevice.init.transmitApdu(tlvData, 200, true) == null) {
                sendStatus(StatusCode.READCARD_READING.code, "本地通信失败3,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(true)
                return
            }
            // Must be set before sectors are read, because onSectorRead returns at once while it
            // is false.
            readingData = true
            // 读取扇区数据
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

    //endregion
}
