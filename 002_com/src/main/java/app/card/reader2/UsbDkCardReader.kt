/*
 * Runs a card-reading cycle over a USB HID reader. Each cycle is a task on the executor, submitted
 * by cancelPending: it waits for a card, sorts it by the type byte the reader reports, and
 * finishes social security, LCT and IC cards locally, while any other card goes on to a socket
 * decode exchange. That exchange continues through the overridden hooks: onTokenValid sends the
 * card DN, handleRepData and forwardApduData relay server APDUs to the card, and onSectorRead
 * fills the sector buffers. The shared flags idle, autoRetry and readingData, plus per-card fields
 * such as dn, uuid, readStatus and retryCount, steer every step, and onRetry resets them before
 * each new cycle.
 */
package app.card.reader2

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import app.card.CardReader
import app.card.ReadCardBase
import app.idcard.socket.SocketManager
import app.nfc.socialcard.SocialSecurityCardReader
import autoupgrade.init.AutoGradeReader
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.local.usb_dk.UsbHidDevicedk
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils

/**
 * Card reader for USB readers driven through [UsbHidDevicedk].
 *
 * Card detection and APDU exchange go through the [UsbHidDevicedk] transport;
 * ID card data is decoded with the help of the socket server.
 */
class UsbDkCardReader : ReadCardBase(), SocketDataListener {

    /**
     * Sets the global reader type as soon as an instance is constructed, before init or
     * startReading runs.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.USB_DK
    }

    /** Stores server and app settings, then initialises the device via [UsbHidDevicedk.initDevice]. */
    override fun init(
        context: Context,
        appId: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        // The server address is stored only when both values are usable. For example, a port of 0
        // keeps whatever ip and port were stored before.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        val deviceInfo = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceInfo
        // The stored token is blanked on every init, so a token from an earlier session is not
        // kept in SpManager.
        SpManager.token = ""
        SpManager.appid = appId
        // The device is initialised last, after the settings above are in SpManager, and the
        // listener passed in gets the device's init outcome.
        UsbHidDevicedk.instance.initDevice(context, appId, initListener)
    }

    /** Registers the listener and starts reading if the reader is idle. */
    @Synchronized
    override fun startReading(context: Context, readCardListener: ReadCardListener) {
        // The default auto-reading setup runs on every call, even when a cycle is already running.
        CardReader.CardReaderDefaults.startAutoReading(context, readCardListener)
        this.readCardListener = readCardListener
        this.context = context.applicationContext

        // A new cycle starts only when the reader is idle. If a cycle is already running, the call
        // just swaps the listener and context, so the running cycle reports to the new listener.
        // @Synchronized stops two concurrent calls from both seeing idle as true.
        if (idle) {
            idle = false
            // With autoRetry false, each finished read or failure calls onRetry again, so reading
            // loops until readCardStop. With autoRetry true, sendStatus sets idle on the first
            // final status.
            autoRetry = false
            LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
            beginReading()
        }
    }

    /** Restarts reading unless a poll is still pending, the reader is idle or no listener is set. */
    override fun initDevice2() {
        // Stops a second poll task from being submitted while the executor is still running one.
        if (pendingFuture != null && !pendingFuture!!.isDone) return

        if (idle) return

        if (readCardListener == null) return

        beginReading()
    }

    /**
     * Resets the per-card state and starts a new detection cycle.
     *
     * On an error the failure is reported and a new cycle is started.
     */
    override fun onRetry() {
        LogUtils.i("readcard", "")
        try {
            // Once the reader is idle (stopped, or ended by a final status in auto-retry mode), no
            // new cycle is started.
            if (idle) return

            // Clears the per-card state. readStatus goes back to 0, which gives the next card a
            // fresh budget of server attempts (see readStatus in cancelPending).
            // cancelPending(false) then runs card detection from scratch.
            this.pendingRequest = ""
            this.readStatus = 0
            this.retryCount = 0
            dn = ""
            cancelPending(false)
        } catch (e: Exception) {
            sendStatus(StatusCode.READCARD_FAILE.code, "" + StatusCode.UNKONW_ERROR.code)
            LogUtils.e("readcard", "" + e.message)
            onRetry()
        }
    }

    /**
     * Cancels any pending poll and submits a new one.
     *
     * Without [isRetry] the card is searched for first; social security, LCT and IC
     * cards are finished locally, other cards go on to the decode server.
     *
     * @param isRetry true to skip card detection and reuse the current card.
     */
    override fun cancelPending(isRetry: Boolean) {
        // Clearing readingData first makes a running onSectorRead loop stop at its next check.
        // Closing the socket drops any exchange still open from the previous attempt.
        readingData = false
        SocketManager.closeSocket()
        if (pendingFuture != null && !pendingFuture!!.isDone) {
            // Cancelling with interrupt lets a sleeping or blocked poll task exit before the new
            // one is submitted.
            pendingFuture!!.cancel(true)
        }

        // When USB is not open, failure is reported and nothing is scheduled, so no further cycle
        // runs until reading is started again.
        if (!Constant.OPEN_USB) {
            sendStatus(StatusCode.READCARD_FAILE.code, "" + StatusCode.USB_NOINTERFACE_CODE.code)
            return
        }

        // A retry keeps dn and startTime, so it resumes on the same card and elapsed time is still
        // measured from the original detection.
        if (!isRetry) {
            this.dn = ""
            startTime = SystemClock.elapsedRealtime()
        }

        pendingFuture = executor.submit {
            // Checked again inside the task, because the reader may have been stopped or an
            // upgrade started between submission and execution.
            if (idle || AutoGradeReader.getInstance().isUpgrading) {
                return@submit
            }
            try {
                if (!isRetry) {
                    // The sector buffers are dropped only on a fresh detection. Retries keep what
                    // was already read.
                    this.sector3Data = null
                    this.sector4Data = null
                    this.sector5Data = null
                    this.fingerprintData = null
                    UsbHidDevicedk.instance.usbReadOtherMsg()
                    var flag = false
                    // Poll for a card, up to 4 attempts
                    sendStatus(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                    // Each attempt writes the select frame and reads up to 64 bytes. A miss
                    // increments retryCount and sleeps 100 ms. When retryCount reaches 4, after
                    // the fourth miss, the loop gives up with flag still false.
                    while (true) {
                        if (idle) {
                            return@submit
                        }
                        UsbHidDevicedk.instance.usbWriteMsg(ApduTemplates.selectWithPadding)
                        val bytes = UsbHidDevicedk.instance.usbReadMsg(64, 200)
                        if (bytes != null) {
                            if (BytesUtils.bytesToHexString(bytes).startsWith("")) {
                                flag = true
                                break
                            }
                        }
                        this.retryCount++
                        Thread.sleep(100)
                        if (this.retryCount >= 4) {
                            break
                        }
                    }
                    this.retryCount = 0
                    // After a failed search, two statuses are sent and there is a 400 ms pause
                    // before onRetry restarts detection. In auto-retry mode the READCARD_FAILE
                    // status has already set idle, so onRetry returns and reading stops instead.
                    if (!flag) {
                        sendStatus(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                        sendStatus(StatusCode.READCARD_FAILE.code, "读卡失败，自动寻卡开启失败")
                        SystemClock.sleep(400)
                        onRetry()
                        return@submit
                    }

                    LogUtils.i("readcard", "")
                    // The header frame is sent only when isNeedMoveCard is off, and its answer is
                    // read and discarded.
                    if (!Constant.isNeedMoveCard) {
                        UsbHidDevicedk.instance.usbWriteMsg(ApduTemplates.readHeader)
                        UsbHidDevicedk.instance.usbReadMsg(64, 100)
                    }
                    var cardFound = false
                    // Blocks until the reader reports a card or the reader goes idle. Frames with
                    // a null first element are skipped at once, and only frames whose first
                    // element is 0x63 and that carry data are handled.
                    while (!idle) {
                        val returnMsg =
                            UsbHidDevicedk.instance.usbReadDKMsg(64, 100)
                        if (returnMsg.first == null) {
                            continue
                        }
                        if (returnMsg.first == 0x63.toByte() && returnMsg.second != null) {
                            val ret = returnMsg.second!!
                            // The first data byte selects the path. 0x01 is checked as a social
                            // security or LCT card, 0x04 as an IC card, and any other value has
                            // its UUID read and goes on to the server.
                            val cardType = ret[0]
                            LogUtils.i("readcard", "" + BytesUtils.bytesToHexString(ret))
                            if (cardType == 0x01.toByte()) {
                                // Starts at -1 so the LCT check below reports success only when
                                // the extension matched one of the LCT codes.
                                icCardType = -1
                                if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB)) {
                                    UsbHidDevicedk.instance.usbWriteMsg(
                                        UsbHidDevicedk.instance
                                            .pushDataFormat(BytesUtils.hexStringToBytes(""))
                                    )
                                    val select =
                                        UsbHidDevicedk.instance.usbReadDKMsg(64)
                                    if (SocialSecurityCardReader.isSuccessResponse(select.second)) {
                                        sendStatus(
                                            StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg
                                        )
                                        // The UUID is the last 13 bytes of the reader frame, so it
                                        // is 26 hex characters. For example, a 20-byte frame gives
                                        // bytes 7 to 19. The frame must hold at least 13 bytes.
                                        uuid = 
                                            BytesUtils.bytesToHexString(
                                                ret.copyOfRange(
                                                    ret.size - 13,
                                                    ret.size
                                                )
                                            )
                                        
                                        icCardType = StatusCode.CARD_SB.code
                                        if (icCardType != -1 && uuid.isNotEmpty()) {
                                            sendStatus(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                                            handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_NFC)
                                            onReadSuccess()
                                        }
                                        // Whatever the outcome, a social security card ends this
                                        // cycle and a new one starts.
                                        onRetry()
                                        return@submit
                                    }
                                }

                                // Reached for type 0x01 when the social security check is disabled
                                // or its answer did not count as success.
                                if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT)) {
                                    sendStatus(
                                        StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg
                                    )
                                    UsbHidDevicedk.instance
                                        .usbWriteMsg(
                                            UsbHidDevicedk.instance
                                                .pushDataFormat(byteArrayOf())
                                        )

                                    val select =
                                        UsbHidDevicedk.instance.usbReadDKMsg(64)
                                    if (select.first == null || select.second == null) {
                                        sendStatus(
                                            StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg
                                        )
                                        onRetry()
                                        return@submit
                                    }
                                    val selectReturn = select.second!!
                                    // Answers shorter than 20 bytes are rejected. Bytes 8 to 15
                                    // then give a 16-character UUID.
                                    if (selectReturn.size < 20) {
                                        sendStatus(
                                            StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg
                                        )
                                        onRetry()
                                        return@submit
                                    }
                                    uuid = BytesUtils.bytesToHexString(selectReturn.copyOfRange(8, 16))
                                    // The extension is hex characters 4 to 7 of the UUID, which
                                    // are bytes 10 and 11 of the answer. For example, UUID
                                    // 12346604abcdef00 gives 6604, which makes it a student card.
                                    // 6605 means an old-age card, any other value starting with 66
                                    // means a normal card, and anything else leaves icCardType at
                                    // -1, so nothing is reported.
                                    val ext = uuid.subSequence(4, 8).toString()

                                    if (ext == ("6604")) {
                                        icCardType = StatusCode.CARD_LCT_STUDENT.code
                                    } else if (ext == ("6605")) {
                                        icCardType = StatusCode.CARD_LCT_OLD.code
                                    } else if (ext.startsWith("66")) {
                                        icCardType = StatusCode.CARD_LCT_NORMAL.code
                                    }
                                    if (icCardType != -1 && uuid.isNotEmpty()) {
                                        sendStatus(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                                        handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_NFC)
                                        onReadSuccess()
                                    }
                                }
                                // Cards of type 0x01 never go to the decode server. The cycle
                                // restarts whether or not a type was matched.
                                onRetry()
                                return@submit
                            } else if (cardType == 0x04.toByte()) {
                                sendStatus(
                                    StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg
                                )
                                icCardType = StatusCode.CARD_IC.code
                                // The IC card UUID is frame bytes 1 to 4, which gives 8 hex
                                // characters.
                                uuid = 
                                    BytesUtils.bytesToHexString(
                                        ret.copyOfRange(
                                            1,
                                            5
                                        )
                                    )
                                
                                sendStatus(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                                handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_NFC)
                                onReadSuccess()
                                onRetry()
                                return@submit
                            } else { // type B (02) or another type: this card's own id
                                UsbHidDevicedk.instance
                                    .usbWriteDKAPDUMsg(NFcCmd.CMD_READ_UUID)
                                val select =
                                    UsbHidDevicedk.instance.usbReadDKMsg(64)
                                if (select.second != null) {
                                    // The UUID answer must be exactly 8 bytes, which gives 16 hex
                                    // characters. Any other length, or no answer, fails the cycle
                                    // and restarts detection.
                                    if (select.second!!.size != 8) {
                                        sendStatus(
                                            StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg
                                        )
                                        onRetry()
                                        return@submit
                                    }
                                    uuid = BytesUtils.bytesToHexString(select.second)
                                } else {
                                    sendStatus(
                                        StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg
                                    )
                                    onRetry()
                                    return@submit
                                }
                            }
                            Constant.count = 0L
                            LogUtils.i("readcard", "" + uuid)
                            // The timer restarts at detection, so the distime set on a cache hit
                            // measures time from here.
                            startTime = SystemClock.elapsedRealtime()
                            sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                            sendStatus(StatusCode.READCARD_START.code, "")
                            cardFound = true
                            break
                        }
                    }
                    // Only reached when the wait loop ended because the reader went idle.
                    if (!cardFound) {
                        return@submit
                    }
                }
                // With the local cache on, a card whose uuid equals the cached data's uuid is
                // reported as read without contacting the server. On a retry uuid is unchanged, so
                // it is compared again.
                if (Constant.isOpenLocalCache) {
                    // Same card as the cached data: report it without decoding again
                    if (this.idCardData?.uuid == uuid) {
                        onReadSuccess()
                        readStartTime = SystemClock.elapsedRealtime()
                        this.idCardData?.distime = (SystemClock.elapsedRealtime() - startTime)
                        sendStatus(
                            StatusCode.READCARD_SUCCESS.code, ""
                        )
                        handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_IMG)
                        // The same rule appears wherever a read ends: without auto-retry a new
                        // cycle starts, and with auto-retry the reader goes idle after this one
                        // result.
                        if (!autoRetry) {
                            onRetry()
                        } else {
                            idle = true
                        }

                        return@submit
                    }
                }
                // The cached data is cleared before decoding a new card, so a failed decode cannot
                // leave stale data that the cache check would match.
                this.idCardData = null

                // readStatus counts server attempts per card and is reset by onRetry. It goes from
                // 0 to 4 over four connects. The fifth call finds 4 > 3 and fails with a socket
                // error code, so each card gets at most four connection attempts, retries
                // included.
                if (this.readStatus > 3) {
                    LogUtils.i("readcard", "")
                    sendStatus(StatusCode.READCARD_FAILE.code, "" + StatusCode.SOCKET_SYS_CODE.code)
                    if (!autoRetry) {
                        onRetry()
                    } else {
                        idle = true
                    }

                    return@submit
                } else {
                    this.readStatus++
                }
                LogUtils.i("readcard", "")
                // This class is passed as the socket listener, so the decode continues in the
                // hooks this class overrides.
                SocketManager.connect(this@UsbDkCardReader)
            } catch (e: Exception) {
                sendStatus(StatusCode.READCARD_FAILE.code, "" + e.message)
                LogUtils.e("readcard", "" + e.message)
                if (!autoRetry) {
                    onRetry()
                } else {
                    idle = true
                }
            }
        }
    }

    /**
     * Token-valid branch: reads the card DN over [UsbHidDevicedk.usbWriteDKAPDUMsg]
     * if none is cached, then builds the DN request and starts server decoding.
     */
    override fun onTokenValid() {
        try {
            // A cached DN is reused only when it has exactly 64 hex characters, which is 32 bytes.
            // Otherwise the DN sector is selected and read again.
            if (TextUtils.isEmpty(dn) || dn.length != 64) {
                UsbHidDevicedk.instance.usbWriteDKAPDUMsg(NFcCmd.CMD_SectorDN)
                val select = UsbHidDevicedk.instance.usbReadDKMsg(64)
                if (select.second == null) {
                    sendStatus(StatusCode.READCARD_READING.code, "" + StatusCode.LOCAL_DATA_ERROR.code)
                    dn = ""
                    cancelPending(true)
                    return
                }
                UsbHidDevicedk.instance.usbWriteDKAPDUMsg(NFcCmd.CMD_READ_DN)
                val read = UsbHidDevicedk.instance.usbReadDKMsg(64)
                // The DN must be exactly 32 bytes. A missing or wrong-sized answer clears dn and
                // retries on the same card, and that retry uses up one of the readStatus attempts.
                if (read.second == null || read.second!!.size != 32) {
                    sendStatus(StatusCode.READCARD_READING.code, "" + StatusCode.LOCAL_DATA_ERROR.code)
                    dn = ""
                    cancelPending(true)
                    return
                } else {
                    // An answer made only of zero bytes is handled like a missing one: dn is
                    // cleared and the read is retried.
                    if (BytesUtils.isByteArrayAllZero(read.second)) {
                        dn = ""
                        sendStatus(StatusCode.READCARD_READING.code, "")
                        cancelPending(true)
                        return
                    }
                    val dnStr = BytesUtils.bytesToHexString(read.second)
                    // A different DN means a different card: drop the cached sectors
                    if (dnStr != dn) {
                        this.sector3Data = null
                        this.sector4Data = null
                        this.sector5Data = null
                        this.fingerprintData = null
                    }
                    dn = dnStr
                    LogUtils.i("readcard", "" + dn)
                }
            }
            // dn is a non-empty 64-character hex string here. It is framed with type -1 and kept
            // in pendingRequest before decodeByServer runs.
            val dnToBytes = BytesUtils.hexStringToBytes(dn)
            this.pendingRequest = ReadCardUtils.socketCmd(-1, dnToBytes!!)
            LogUtils.e("readcard", "-------------------------socketDnCmd")
            decodeByServer()
        } catch (e: Exception) {
            sendStatus(
                StatusCode.READCARD_READING.code, ""
            )
            cancelPending(true)
            return
        }
    }

    /**
     * Server-reply branch: forwards the server's APDU to the card, sends the card's
     * answers back and continues with [forwardApduData] on success. All APDU I/O goes
     * through [UsbHidDevicedk.usbWriteDKAPDUMsg] / [UsbHidDevicedk.usbReadDKMsg].
     */
    override fun handleRepData(data: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================2===========================")
        try {
            // A reply with no data throws here and lands in the catch below, which retries.
            val cmdr = data!!.data ?: throw NullPointerException()

            // The APDU for the card is the server frame without its first three bytes and its last
            // byte. For example, a 10-byte frame gives bytes 3 to 8, which is 6 bytes. The frame
            // must hold at least 4 bytes.
            val cmdrCopy = cmdr.copyOfRange(3, cmdr.size - 1)
            UsbHidDevicedk.instance.usbWriteDKAPDUMsg(cmdrCopy)
            val select = UsbHidDevicedk.instance.usbReadDKMsg(64)
            if (select.second == null) {
                sendStatus(
                    StatusCode.READCARD_READING.code, "本地通信失败1,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                cancelPending(true)
                return
            }
            // Only the first 8 bytes of the card's answer are kept. A shorter answer makes
            // copyOfRange throw, which leads to a retry.
            val findCmdr = select.second!!.copyOfRange(0, 8)
            LogUtils.i("readcard", "--------findDataCopy长度: " + findCmdr.size)

            // The internal authentication command must follow the server APDU. Its first 8 answer
            // bytes are the second half of the confirmation.
            UsbHidDevicedk.instance.usbWriteDKAPDUMsg(NFcCmd.CMD_InternalAuthentic)
            val select2 = UsbHidDevicedk.instance.usbReadDKMsg(64)
            if (select2.second == null) {
                sendStatus(
                    StatusCode.READCARD_READING.code, "本地通信失败2,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                cancelPending(true)
                return
            }

            val inCheckDataCopy = select2.second!!.copyOfRange(0, 8)
            LogUtils.i("readcard", "--------inCheckDataCopy长度: " + inCheckDataCopy.size)

            // The confirmation payload is 2 zero bytes, 8 answer bytes and 8 authentication bytes,
            // 18 bytes in all, framed with type 1.
            var append = byteArrayOf(0x00, 0x00) + findCmdr + inCheckDataCopy
            val confirm = ReadCardUtils.socketCmd(
                1,
                append
            )

            if (confirm == null) {
                throw NullPointerException()
            }
            // The send and the wait for the reply happen on the same thread, so the card stays
            // idle until the server answers or the read fails.
            SocketManager.sendMessage(confirm)
            val checkData =
                SocketManager.socketReadMsg("")
            if (checkData == null) {
                sendStatus(
                    StatusCode.READCARD_READING.code, ""
                )
                cancelPending(true)
                return
            }
            // A good reply moves on to the next APDU. An expired token, a busy server or a timeout
            // retries on the same card, and each of these uses up one of the readStatus attempts.
            if (checkData.success) {
                forwardApduData(checkData)
                return
            } else if (isTokenExpired(checkData.msg)) {
                cancelPending(true)
                return
            } else if (isBusy(checkData.msg)) {
                cancelPending(true)
                return
            } else if (isOutTime(checkData.msg)) {
                cancelPending(true)
                return
            }
            // Any other server error is final for this card. The socket is closed and the message
            // is reported as the failure reason.
            SocketManager.closeSocket()
            sendStatus(StatusCode.READCARD_FAILE.code, "" + checkData.msg)
            if (!autoRetry) {
                onRetry()
            } else {
                idle = true
            }

            return
        } catch (e: Exception) {
            LogUtils.e("readcard", "")
            sendStatus(StatusCode.READCARD_READING.code, "")
            cancelPending(true)
            return
        }
    }

    /**
     * Per-sector APDU loop. Sends the [NFcCmd.CMD_READ_DATA] commands of the sector
     * through [UsbHidDevicedk.usbWriteDKAPDUMsg], reading the lengths given by
     * [ApduTemplates.keyTable], and stores the joined answers for sector [type].
     *
     * On failure, sets `readingData = false` and calls [cancelPending] (retry).
     */
    override fun onSectorRead(type: Int) {
        // readingData is cleared by cancelPending and readCardStop, so an interrupted decode stops
        // the sector loop before any command is sent or at its next step.
        if (!readingData) return
        var returnBytes: ByteArray? = null
        // Sector types 3 to 6 map to table rows 0 to 3. Type 3 uses row 0 of both the command
        // table and the length table, whose entries pair up by position.
        val sectorIndex = type - 3
        val sectorCmds = NFcCmd.CMD_READ_DATA[sectorIndex]
        val sectorNum = ApduTemplates.keyTable[sectorIndex]
        for (i in sectorCmds.indices) {
            if (!readingData) break
            val cmd = sectorCmds[i]
            val num = sectorNum[i]
            UsbHidDevicedk.instance.usbWriteDKAPDUMsg(cmd)
            // The first command is a select whose answer is only checked. Each later answer is
            // read with the expected length from keyTable and appended to the previous ones.
            val readBytes = if (i == 0) {
                UsbHidDevicedk.instance.usbReadDKMsg(num).second
            } else {
                UsbHidDevicedk.instance.usbReadMsg2(num)
            }

            if (i == 0) {
                // The first answer is only checked, not kept
                if (readBytes == null) {
                    readingData = false
                    returnBytes = null
                    break
                }
            } else {
                if (readBytes == null) {
                    readingData = false
                    returnBytes = null
                    break
                } else {
                    // For example, if the second and third answers are 100 and 50 bytes, the
                    // stored sector is those 150 bytes in order.
                    returnBytes = if (i == 1) {
                        readBytes
                    } else {
                        if (returnBytes != null) returnBytes + readBytes else null
                    }
                }
            }
        }
        // The result is stored even when it is null, so a failed read clears that sector's buffer.
        // Type 6 fills the fingerprint data.
        when (type) {
            3 -> this.sector3Data = returnBytes
            4 -> this.sector4Data = returnBytes
            5 -> this.sector5Data = returnBytes
            6 -> this.fingerprintData = returnBytes
        }
        // returnBytes stays null unless at least one answer after the select was read. A sector
        // with only one command, or a loop stopped early, is also treated as a failure and
        // retried.
        if (returnBytes == null) {
            sendStatus(
                StatusCode.READCARD_READING.code, "本地通讯失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code
            )
            readingData = false
            cancelPending(true)
            return
        }
    }

    /**
     * Sends status then, in auto-retry mode, sets `idle` on terminal codes (success/fail).
     */
    override fun sendStatus(readcardStatus: Int, msg: String) {
        super.sendStatus(readcardStatus, msg)
        // Only the final codes READCARD_FAILE and READCARD_SUCCESS set idle, and only in
        // auto-retry mode. Progress codes never stop the cycle.
        if ((StatusCode.READCARD_FAILE.code == readcardStatus || StatusCode.READCARD_SUCCESS.code == readcardStatus) && autoRetry) {
            idle = true
        }
    }

    /** Base hook called after a successful read; only reads the voice switch. */
    override fun onReadSuccess() {
        Constant.OPEN_VOICE
    }

    /**
     * Stop-reading hook.
     *
     * Sends the stop command to the reader, closes the socket and cancels the
     * pending poll.
     */
    override fun readCardStop() {
        LogUtils.i("readcard", "")
        // The flags are set first so the wait loop, the poll task and the sector loop all exit at
        // their next check. Clearing the listener makes initDevice2 and beginReading refuse to
        // restart.
        readingData = false
        idle = true
        readCardListener = null
        // The stop frame is written and its 64-byte answer is read and discarded before the socket
        // and task are closed.
        UsbHidDevicedk.instance
            .usbWriteMsg(
                ApduTemplates.selectCommandTemplate
            )
        UsbHidDevicedk.instance
            .usbReadMsg(64)

        SocketManager.closeSocket()
        if (pendingFuture != null && !pendingFuture!!.isDone) {
            pendingFuture!!.cancel(true)
        }
        sendStatus(
            StatusCode.READCARD_READING.code, "读卡关闭成功"
        )
    }

    /**
     * Full-teardown hook.
     *
     * Cancels the pending poll and calls [UsbHidDevicedk.restartUsb] and
     * [UsbHidDevicedk.closeUsb]. `Constant.OPEN_USB` is reset to `false`.
     */
    override fun readCardReleaseDestory() {
        idCardData = null
        readCardListener = null
        // With OPEN_USB false, any later cancelPending reports a USB interface error and schedules
        // nothing, until something sets it back to true.
        Constant.OPEN_USB = false
        if (pendingFuture != null && !pendingFuture!!.isDone) {
            pendingFuture!!.cancel(true)
        }
        // The USB connection is restarted and then closed, in that order, after the poll task has
        // been cancelled.
        UsbHidDevicedk.instance.restartUsb()
        UsbHidDevicedk.instance.closeUsb()
    }

    fun beginReading() {
        // Reading cannot start without a listener. Otherwise a reading status is sent and onRetry
        // begins a fresh detection cycle.
        if (readCardListener == null) return

        sendStatus(StatusCode.READCARD_READING.code, "")
        this.retryCount = 0
        onRetry()
    }

    /**
     * Forwards the server's APDU to the card and calls [readSectorsFirstTime] or
     * [readAllSectors] depending on the `isOneReadAllCardData` flag.
     *
     * Returns early (sends failure) if the card gives no answer.
     */
    fun forwardApduData(checkData: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================3===========================")
        try {
            val cmdr = checkData!!.data ?: throw NullPointerException()
            // The frame is stripped the same way as in handleRepData: the first three bytes and
            // the last byte are dropped before the APDU goes to the card.
            val cmdrCopy = cmdr.copyOfRange(3, cmdr.size - 1)
            UsbHidDevicedk.instance.usbWriteDKAPDUMsg(cmdrCopy)
            val select = UsbHidDevicedk.instance.usbReadDKMsg(64)
            if (select.second == null) {
                sendStatus(
                    StatusCode.READCARD_READING.code, "本地通信检查2失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                cancelPending(true)
                return
            }

            // readingData is set only after the card accepts the APDU, which enables onSectorRead
            // for the reads that follow.
            readingData = true
            // isOneReadAllCardData decides whether readSectorsFirstTime or readAllSectors performs
            // the sector reads.
            if (!Constant.isOneReadAllCardData) {
                readSectorsFirstTime()
            } else {
                readAllSectors()
            }
            return
        } catch (e: Exception) {
            // Any exception in the relay, such as a short frame or missing data, retries on the
            // same card.
            LogUtils.e("readcard", "")
            sendStatus(StatusCode.READCARD_READING.code, "")
            cancelPending(true)
        }
    }
}
