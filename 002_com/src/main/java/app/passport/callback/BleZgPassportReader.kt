/*
 * Runs card reads over a Bluetooth reader channel and hands decoding to a socket server. init
 * stores the server address and the reader's hardware number. startAutoReading arms a read, and
 * onRetry resets per-read state before calling cancelPending(false). cancelPending submits the
 * executor task that reuses cached results or searches for a card and sorts it into bank, generic
 * IC or ID card, then connects to the server. onTokenValid relays APDUs for passports, or reads
 * the card's DN for ID cards; handleRepData and processSocketData then forward server frames to
 * the reader before the sector reads. Finished reads call onRetry when autoRetry is false, which
 * starts the next cycle, or set idle to true, which ends the session.
 */
package app.passport.callback

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.text.TextUtils
import com.vallerex.bean.BLEDataCacheBean
import com.vallerex.bean.TalvaDexData
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.SDKMsgBean
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.MsgTypeEnums
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.ble.abt.ChannelInstance
import com.vallerex.local.ble.zg.BleZGManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import app.card.ReadCardBase
import app.card.CardReader.CardReaderDefaults
import app.idcard.socket.ReaderRequestBuilder
import app.idcard.socket.SocketManager

/**
 * ZG 蓝牙模块 读取身份证、其他卡片和证件
 *
 */
class BleZgPassportReader : ReadCardBase() {

    /**
     * Records this reader type in the global Constant when the object is built; the
     * BLEDataCacheBean created here is not stored by this class.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.BLE_ZG_BJ
        BLEDataCacheBean()
    }

    /**
     * The server address is overwritten only when ip is non-empty and port is non-zero, so passing
     * "" or 0 keeps the stored address. The hardware number is the first 6 reply bytes as hex, 12
     * characters. With appid "a1", hardware "0A0B0C0D0E0F" and device "d9", SNH becomes
     * "a1&0A0B0C0D0E0F&d9". A reply shorter than 6 bytes, or a disconnected channel, reports
     * ININ_FAILE.
     */
    override fun init(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }

        val deviceId = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        // The empty token makes the next passport read in cancelPending open a fresh socket
        // connection instead of calling onTokenValid directly.
        SpManager.token = ""
        SpManager.appid = appid
        if (ChannelInstance.isConnected()) {
            BleZGManager.init.sendCCAPDUData(byteArrayOf())
            BleZGManager.init.receiveCCData(17, 1000, false).apply {
                if ((this?.size ?: 0) >= 6) {
                    val bytes: ByteArray = this!!.copyOfRange(0, 6)
                    val hardwareNumber = BytesUtils.bytesToHexString(bytes)
                    Constant.hardwareNumber = hardwareNumber
                    Constant.SNH = appid + "&" + hardwareNumber + "&" + deviceId
                    SpManager.SNH = Constant.SNH
                    SpManager.hardwareNumber = hardwareNumber
                    initListener.onResponse(StatusCode.ININ_OK.code, StatusCode.ININ_OK.msg)

                } else {
                    initListener.onResponse(StatusCode.ININ_FAILE.code, StatusCode.ININ_FAILE.msg + "")
                }
            }

        } else {
            initListener.onResponse(StatusCode.ININ_FAILE.code, StatusCode.ININ_FAILE.msg + ",请检查蓝牙设备是否连接成功")
        }
    }

    /**
     * Calls CardReaderDefaults and then reports READCARD_FAILE with a "loop reading not supported"
     * message; no read session is started here.
     */
    @Synchronized
    override fun startReading(context: Context, readCardListener: ReadCardListener) {
        CardReaderDefaults.startReading(context, readCardListener)
        readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "暂不支持循环读取")
        return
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
        // After the base call, this always reports failure with a "passport/pass reading not
        // supported" message.
        readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "暂不支持护照/通行证读取")
        return
    }

    /**
     * The idle check makes a call that arrives while a read is running do nothing. Setting
     * autoRetry to true makes every finished read set idle to true instead of calling onRetry, so
     * each call yields one read.
     */
    @Synchronized
    override fun startAutoReading(context: Context, readCardListener: ReadCardListener) {
        CardReaderDefaults.startAutoReading(context, readCardListener)
        LogUtils.i(tag, "开启外部调用单次读卡")
        if (!this.idle) {
            return
        }
        this.idle = false
        this.autoRetry = true
        this.readCardListener = readCardListener
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        if (this.readCardListener != null) {
            this.sendStatus(
                StatusCode.READCARD_READING.code, ""
            )
            // onRetry resets retryCount as well and then starts the card search through
            // cancelPending(false).
            this.retryCount = 0
            this.onRetry()
        }
    }

    /**
     * Does nothing once idle is true, which is how readCardStop ends the loop. Otherwise it clears
     * pendingRequest, readStatus, retryCount and uuid, sends CMD_Close_MOVEN_CARD and reads one
     * reply, then starts a new pass with cancelPending(false). When autoRetry is false, each
     * finished pass calls back into here, so reads repeat. On an exception it reports the
     * UNKONW_ERROR code and calls itself again.
     */
    override fun onRetry() {
        LogUtils.i(tag, "")
        try {
            if (this.idle) {
                return
            }
            this.pendingRequest = ""
            this.readStatus = 0
            this.retryCount = 0
            this.uuid = ""
            BleZGManager.init.sendCCAPDUData(LocalCmd.CMD_Close_MOVEN_CARD)
            BleZGManager.init.receiveCCData(11, 800, false)
            cancelPending(false)
        } catch (e: Exception) {
            this.sendStatus(
                StatusCode.READCARD_FAILE.code,
                "" + StatusCode.UNKONW_ERROR.code
            )
            LogUtils.e(tag, "" + e.message)
            this.onRetry()
        }
    }

    /**
     * Stops sector reads by clearing readingData, closes the socket and interrupts any unfinished
     * task before it submits a new one. If the channel is down, it stops the session through
     * readCardStop and reports LOCAL_DATA_ERROR. With lockSensor true, the retry keeps startTime
     * and skips the card search. The decoding paths use this to try the server again with the same
     * card.
     */
    override fun cancelPending(lockSensor: Boolean) {
        readingData = false
        SocketManager.closeSocket()
        pendingFuture?.let {
            if (!it.isDone)
                it.cancel(true)
        }
        if (!ChannelInstance.isConnected()) {
            readCardStop()
            sendStatus(
                StatusCode.READCARD_FAILE.code,
                "" + StatusCode.LOCAL_DATA_ERROR.code
            )

            return
        }
        if (!lockSensor) {
            startTime = SystemClock.elapsedRealtime()
        }
        // The task rechecks idle when it starts, so a stop between submit and run drops the read.
        pendingFuture = executor.submit {
            if (this.idle) {
                return@submit
            }


            try {
                // Passport reads do not search for a card. They reuse the cache or go to the
                // server and always return from this branch.
                if (this.isPassport) {
                    sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                    sendStatus(StatusCode.READCARD_START.code, "")
                    // 需要证件照但缓存中没有照片时丢弃缓存
                    if (Constant.isPassportPhoto && passportData?.image == null)
                        passportData = null
                    // 是否允许本地缓存 如果证件号码没有变化 使用本地缓存
                    if (Constant.isOpenLocalCache && passportData?.documentNumber == this.documentNumber &&
                        passportData?.dateOfBirth == this.dateOfBirth &&
                        passportData?.dateOfExpiry == this.dateOfExpiry
                    ) {
                        //读卡耗时 单位毫秒
                        this.readStartTime = SystemClock.elapsedRealtime()
                        // duration is measured from startTime, which cancelPending(false) set when
                        // this pass began.
                        passportData?.duration = SystemClock.elapsedRealtime() - startTime
                        if (!Constant.isPassportPhoto)
                            // The cached photo is dropped from the result when
                            // Constant.isPassportPhoto is off.
                            passportData?.headBitmap = null
                        onReadSuccess()
                        sendStatus(StatusCode.READCARD_SUCCESS.code, "")
                        // The passport result callback runs through the handler rather than on
                        // this executor thread.
                        super@BleZgPassportReader.handler.post(PassportReadCallback(this))
                        // 非循环读卡的情况下需要关闭socket
                        if (!this.autoRetry) {
                            this.onRetry()
                        } else {
                            this.idle = true
                        }
                        return@submit
                    }
                    idCardData = null
                    passportData = null

                    LogUtils.i(tag, "")

                    // Reconnects when there is no token, no socket start time, or the socket is
                    // older than 180000 ms. For example, with socketStartTime 10000 and the clock
                    // at 200000, the elapsed 190000 exceeds 180000, so the token is cleared and
                    // SocketManager.connect is called. Otherwise onTokenValid runs directly on
                    // this thread.
                    if (SpManager.token == "" || this.socketStartTime == 0L || SystemClock.elapsedRealtime() - this.socketStartTime > 180000) {
                        SpManager.token = ""
                        SocketManager.connect(this)
                    } else
                        onTokenValid()
                    return@submit
                } else {
                    passportData = null
                }
                // Only a fresh search clears the sector buffers; a lockSensor retry keeps the data
                // already read for the same card.
                if (!lockSensor) {
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    fingerprintData = null


                    //开启感应区
                    LogUtils.i("readcard", "发送寻卡指令")
                    sendStatus(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                    // Each negative send result increases retryCount and resends, and the search
                    // fails once retryCount exceeds Constant.maxretryCount. With maxretryCount 3,
                    // the command is sent five times at most.
                    var openAutoScan = BleZGManager.init.sendCCAPDUData(LocalCmd.CMD_OpenAutoScan)
                    while (true) {
                        if (openAutoScan >= 0) {
                            retryCount = 0
                            var response: ByteArray?
                            while (true) {
                                response = BleZGManager.init.receiveCCData(
                                    11,
                                    1000,
                                    false
                                )
                                if (response != null) {
                                    retryCount = 0
                                    break
                                } else if (retryCount > Constant.maxretryCount) {
                                    sendStatus(
                                        StatusCode.FIND_CARD_FAIL.code,
                                        StatusCode.FIND_CARD_FAIL.msg
                                    )
                                    sendStatus(
                                        StatusCode.READCARD_FAILE.code,
                                        "" + StatusCode.USB_SYSYTEMREEOE_CODE.code
                                    )
                                    SystemClock.sleep(400)
                                    // 非循环读卡的情况下需要关闭socket
                                    if (!this.autoRetry) {
                                        this.onRetry()
                                    } else {
                                        this.idle = true
                                    }
                                    return@submit
                                } else {
                                    SystemClock.sleep(100)
                                    retryCount++
                                }
                            }
                            LogUtils.i("readcard", "")
                            // Reads the card identifier reply, passing a three-byte pattern to
                            // receiveCCData. A null result ends this pass as FIND_CARD_FAIL.
                            val uid = BleZGManager.init.receiveCCData(
                                64,
                                1000,
                                false,
                                byteArrayOf(0x01, 0x01, 0x90.toByte())
                            )
                            if (uid == null) {
                                sendStatus(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                                // 非循环读卡的情况下需要关闭socket
                                if (!this.autoRetry) {
                                    this.onRetry()
                                } else {
                                    this.idle = true
                                }
                                return@submit
                            }
                            LogUtils.i("readcard", "" + BytesUtils.bytesToHexString(uid))
                            Constant.count = 0L
                            if (this.idle) {
                                return@submit
                            }
                            // Checks the first reply byte against the second byte of
                            // CMD_AutoScan_ID_OK; any other value is handled as a bank or IC card
                            // and ends the pass here.
                            if (uid[0] != LocalCmd.CMD_AutoScan_ID_OK[1]) {
                                sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                                if (this.idle) {
                                    return@submit
                                }
                                // icCardType -1 means the card is not yet classified. The bank
                                // check runs only when CARD_BANK scanning is enabled.
                                this.icCardType = -1
                                this.uuid = ""
                                if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_BANK) && icCardType == -1) {
                                    // A non-negative app selection together with a non-empty
                                    // certificate map marks a bank card. transDetail is added
                                    // after hasCardData is taken, so it does not count toward that
                                    // test. The whole map, as JSON, becomes uuid.
                                    pbocUtil.pbocAppSelect().also {
                                        if (it >= 0) {
                                            val pbocCertificateNum = pbocUtil.pbocCertificateNum()
                                            val hasCardData = pbocCertificateNum.isNotEmpty()
                                            pbocCertificateNum["transDetail"] =
                                                pbocUtil.pbocGetTransDetail()
                                            val json = JsonUtils.toJson(pbocCertificateNum)
                                            if (hasCardData) {
                                                this.icCardType = StatusCode.CARD_BANK.code
                                                this.uuid = json
                                            }
                                        }
                                    }
                                }
                                // 非银行卡时按IC卡处理，第2字节为卡号长度，其后为卡号
                                if (icCardType == -1) {
                                    // In hex, characters 2 to 4 hold the second byte, which is the
                                    // card number length in bytes. For reply bytes 02 04 A1 B2 C3
                                    // D4, the length is 4, so uuid is characters 4 to 12,
                                    // "A1B2C3D4".
                                    this.icCardType = StatusCode.CARD_IC.code
                                    val uidHex = BytesUtils.bytesToHexString(uid)
                                    val uidLength = BytesUtils.hexToDec(uidHex.subSequence(2, 4).toString())
                                    this.uuid = uidHex.subSequence(4, uidLength * 2 + 4).toString()
                                }
                                // Success is reported only when a type was set and uuid is
                                // non-empty. A zero-length IC number ends the pass without a
                                // success status.
                                if (icCardType != -1 && uuid.isNotEmpty()) {
                                    sendStatus(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                                    super@BleZgPassportReader.handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_NFC)
                                    onReadSuccess()
                                }
                                // 非循环读卡的情况下需要关闭socket
                                if (!this.autoRetry) {
                                    this.onRetry()
                                } else {
                                    this.idle = true
                                }
                                return@submit
                            }
                            //为身份证
                            this.uuid = BytesUtils.bytesToHexString(ByteArray(8).apply {
                                System.arraycopy(uid, 2, this, 0, 8)
                            })

                            LogUtils.i("readcard", "")
                            startTime = SystemClock.elapsedRealtime()
                            sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                            Constant.count = 0L
                            LogUtils.i("readcard", "" + uuid)
                            break
                        } else if (retryCount > Constant.maxretryCount) {
                            sendStatus(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                            sendStatus(
                                StatusCode.READCARD_FAILE.code,
                                "" + StatusCode.USB_SYSYTEMREEOE_CODE.code
                            )
                            SystemClock.sleep(400)
                            // 非循环读卡的情况下需要关闭socket
                            if (!this.autoRetry) {
                                this.onRetry()
                            } else {
                                this.idle = true
                            }
                            return@submit
                        }
                        retryCount++
                        openAutoScan = BleZGManager.init.sendCCAPDUData(LocalCmd.CMD_OpenAutoScan)
                    }

                    // startTime is reset after the card is found, so distime and decoding time
                    // exclude the search.
                    startTime = SystemClock.elapsedRealtime()
                    sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                    sendStatus(StatusCode.READCARD_START.code, "")


                }
                // 如果允许本地缓存，可以不上传 直接回调
                if (Constant.isOpenLocalCache && idCardData?.uuid == uuid) {
                    this.readStartTime = SystemClock.elapsedRealtime()
                    // A cache hit skips the server; distime is the time from startTime to this
                    // callback.
                    idCardData?.distime = SystemClock.elapsedRealtime() - startTime
                    onReadSuccess()
                    sendStatus(StatusCode.READCARD_SUCCESS.code, "")
                    super@BleZgPassportReader.handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_IMG)
                    // 非循环读卡的情况下需要关闭socket
                    if (!this.autoRetry) {
                        this.onRetry()
                    } else {
                        this.idle = true
                    }
                    return@submit
                }


                idCardData = null
                // readStatus counts server attempts per read and is reset by onRetry. Values 0 to
                // 3 allow a connect, so four attempts are made. The next lockSensor retry reports
                // the SOCKET_SYS_CODE failure instead. readStatus 1 also makes onTokenValid read
                // the DN again.
                if (readStatus <= 3) {
                    readStatus++

                    LogUtils.i(tag, "")

                    SocketManager.connect(this)
                } else {

                    LogUtils.i(tag, "")

                    sendStatus(
                        StatusCode.READCARD_FAILE.code,
                        "" + StatusCode.SOCKET_SYS_CODE.code
                    )
                    // 非循环读卡的情况下需要关闭socket
                    if (!this.autoRetry) {
                        this.onRetry()
                    } else {
                        this.idle = true
                    }
                }

            } catch (e: Exception) {
                // Any exception in the task ends the read with the exception message as the
                // failure text.
                sendStatus(
                    StatusCode.READCARD_FAILE.code,
                    "" + e.message
                )
                LogUtils.e(tag, "" + e.message)

                if (!this.autoRetry) {
                    this.onRetry()
                } else {
                    this.idle = true
                }
            }
        }
    }

    /**
     * The passport path sends one start request, then reads server lines in a loop. sendApdu
     * messages are answered with the reader's APDU reply, and batch messages are answered with all
     * their replies at once. resultOk or resultFail ends the loop. The 12000 ms limit from
     * startTime is checked only after each line is read. The ID card path reads or reuses the DN
     * and passes it to decodeByServer.
     */
    override fun onTokenValid() {
        if (this.isPassport) {
            passportData = null
            val maxTime = 12000L
            this.startTime = SystemClock.elapsedRealtime()
            try {
                val requestData: HashMap<String, Any> = HashMap()
                requestData["type"] = MsgTypeEnums.startTalvadex.typeName
                requestData["documentNumberStr"] = this.documentNumber
                requestData["dateOfBirthStr"] = this.dateOfBirth
                requestData["dateOfExpiryStr"] = this.dateOfExpiry
                requestData["canNumberStr"] = this.canNumber
                requestData["isPassportPhoto"] = Constant.isPassportPhoto
                requestData["decodePhotoType"] = 2
                requestData["token"] = SpManager.token
                ReaderRequestBuilder.getDeviceTypeCode()?.let { requestData["sdkCode"] = it }

                SocketManager.sendMessage(JsonUtils.toJson(requestData) + "\n")
                var result = false
                while (true) {
                    val msg: String = SocketManager.readByBufferedReader()
                    try {
                        run loop@{
                            // A line that does not parse skips straight to the end-of-loop check
                            // without replying.
                            val map = JsonUtils.fromJson(msg, SDKMsgBean::class.java) ?: return@loop
                            when {
                                map.type == MsgTypeEnums.sendApdu.typeName -> {
                                    requestData.clear()
                                    requestData["type"] = MsgTypeEnums.apduResponse.typeName
                                    requestData["uid"] = map.uid
                                    requestData["data"] =
                                        BleZGManager.init.sendAPDUWithReturn(
                                            map.data,
                                            256,
                                            500,
                                            false
                                        )
                                    requestData["token"] = SpManager.token
                                    ReaderRequestBuilder.getDeviceTypeCode()
                                        ?.let { requestData["sdkCode"] = it }
                                    SocketManager.sendMessage(JsonUtils.toJson(requestData) + "\n")
                                }
                                // Messages of this type get no handling and no reply.
                                map.type == MsgTypeEnums.talvaDexKeySeed.typeName -> {

                                }
                                // Every non-empty command in dataMulti goes to the reader in
                                // order, and each reply is collected. The finally block uploads
                                // the list even after an exception, so the server then gets only
                                // the replies gathered up to that point.
                                map.type == MsgTypeEnums.startTalvaDexImage2.typeName -> {
                                    val list = ArrayList<Any>()
                                    var time = SystemClock.elapsedRealtime()
                                    try {
                                        map.dataMulti?.let {
                                            for (data in it) {
                                                if (data.isNotEmpty()) {
                                                    list.add(
                                                        BleZGManager.init.sendAPDUWithReturn(
                                                            data,
                                                            256,
                                                            500,
                                                            false
                                                        )

                                                    )
                                                }
                                            }
                                        }
                                    } catch (e: Exception) {
                                        "" + e.message
                                    } finally {
                                        val duration = "" + (SystemClock.elapsedRealtime() - time) + ""
                                        requestData.clear()
                                        // 上传apdu数据
                                        requestData["type"] = MsgTypeEnums.apduResponseMulti.typeName
                                        requestData["uid"] = map.uid
                                        requestData["dataMulti"] = list
                                        requestData["token"] = SpManager.token
                                        ReaderRequestBuilder.getDeviceTypeCode()
                                            ?.let { requestData["sdkCode"] = it }
                                        SocketManager.sendMessage(JsonUtils.toJson(requestData))
                                    }
                                }
                                // If msg does not parse into TalvaDexData, passportData stays null
                                // and the read is reported as failed below.
                                map.type == MsgTypeEnums.resultOk.typeName -> {
                                    result = true
                                    this.passportData =
                                        JsonUtils.fromJson(map.msg, TalvaDexData::class.java)
                                }
                                map.type == MsgTypeEnums.resultFail.typeName -> {
                                    result = true
                                    this.passportData = null
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception while handling a message ends the loop. The outcome then
                        // depends on whether passportData was already set.
                        result = true
                    }

                    // A null passportData ends the read with READCARD_FAILE. Otherwise the result
                    // callback is posted through the handler. The socket is closed in both cases.
                    if (result || (SystemClock.elapsedRealtime() - this.startTime >= maxTime)) {
                        if (this.passportData == null) {
                            SocketManager.closeSocket()
                            sendStatus(
                                StatusCode.READCARD_FAILE.code,
                                ""
                            )
                            if (!this.autoRetry) this.onRetry() else this.idle = true
                            return
                        }
                        SocketManager.closeSocket()

                        sendStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                        super@BleZgPassportReader.handler.post(PassportReadCallback(this))
                        if (!this.autoRetry) this.onRetry() else this.idle = true
                        return
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(tag, "" + e.message)
            }

            // Reached only when an exception leaves the message loop, for example from the socket
            // read or send.
            sendStatus(
                StatusCode.READCARD_FAILE.code,
                ""
            )
            if (!this.autoRetry) this.onRetry() else this.idle = true
            return
        }
        LogUtils.i(tag, "")
        try {
            // The DN is read again on the first server attempt, or when the stored dn is empty or
            // not 64 hex characters (32 bytes). Later attempts for the same card reuse it.
            if (this.readStatus == 1 || TextUtils.isEmpty(dn) || dn.length != 64) {
                BleZGManager.init.sendCCAPDUData(NFcCmd.CMD_SectorDN, true)
                // Each reply is read up to twice. Failing both reads clears dn and retries with
                // cancelPending(true), which counts as another server attempt.
                if (BleZGManager.init.receiveCCData(64) == null
                    && BleZGManager.init.receiveCCData(64) == null
                ) {
                    dn = ""
                    cancelPending(true)
                    return
                }
                BleZGManager.init.sendCCAPDUData(NFcCmd.CMD_READ_DN, true)
                var data = BleZGManager.init.receiveCCData(64)
                if (data == null) {
                    data = BleZGManager.init.receiveCCData(64)
                    if (data == null) {
                        dn = ""
                        sendStatus(
                            StatusCode.READCARD_READING.code,
                            ""
                        )
                        cancelPending(true)
                        return
                    }
                }

                // An all-zero DN is treated as a failed read, not as a card value.
                if (BytesUtils.isByteArrayAllZero(data)) {
                    dn = ""
                    sendStatus(StatusCode.READCARD_READING.code, "")
                    cancelPending(true)
                    return
                }
                val tempDn = BytesUtils.bytesToHexString(data)
                // A different DN means a different card, so sector data from the previous card is
                // dropped.
                if (tempDn != dn) {
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    fingerprintData = null
                }
                dn = tempDn
            }

            LogUtils.i(tag, "dnData： $dn")
            val data = BytesUtils.hexStringToBytes(dn)

            // The DN bytes are wrapped by socketCmd with code -1 and kept in pendingRequest for
            // decodeByServer.
            pendingRequest = ReadCardUtils.socketCmd(-1, data)
            decodeByServer()
        } catch (e: Exception) {
            sendStatus(StatusCode.READCARD_READING.code, "")
            cancelPending(true)
        }
    }

    /**
     * Each server frame is stripped of its first 3 bytes and last byte before it goes to the
     * reader. A 20-byte frame sends bytes 3 to 18, which is 16 bytes. The reader's reply and the
     * first 8 bytes of its internal-authentication reply, after two zero bytes, are sent back with
     * socketCmd code 1. A failed reply caused by an expired token, a busy server or a timeout
     * retries with cancelPending(true). Other failed replies end the read with the server message.
     */
    override fun handleRepData(data: RepSocketData?) {
        LogUtils.i(tag, "当前解码进度===========================2===========================")
        try {
            // A missing frame is treated as a communication failure and retried without searching
            // for the card again.
            val bt = data?.data?.size ?: kotlin.run {
                LogUtils.e(tag, "")
                sendStatus(StatusCode.READCARD_READING.code, "")
                cancelPending(true)
                return
            }
            // A frame shorter than 4 bytes gives a negative array size. The exception is caught
            // below and leads to a lockSensor retry.
            val btnew = ByteArray(bt - 4)
            System.arraycopy(data.data, 3, btnew, 0, bt - 4)
            BleZGManager.init.sendCCAPDUData(btnew, true)
            val rf = BleZGManager.init.receiveCCData(64).takeIf {
                it != null
            } ?: run {
                sendStatus(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败1,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                cancelPending(true)
                return
            }

            BleZGManager.init.sendCCAPDUData(NFcCmd.CMD_InternalAuthentic, true)
            val rf1 = BleZGManager.init.receiveCCData(64).takeIf {
                it != null
            } ?: run {
                sendStatus(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败2,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                cancelPending(true)
                return
            }
            ReadCardUtils.socketCmd(1,
                byteArrayOf(0x00, 0x00) + rf + rf1.copyOfRange(0, 8))?.let {
                SocketManager.sendMessage(it)
            } ?: throw NullPointerException()
            val repData = SocketManager.socketReadMsg("")
            if (repData == null) {
                sendStatus(StatusCode.READCARD_READING.code, "")
                cancelPending(true)
                return
            }
            if (!repData.success) {
                when {
                    isTokenExpired(repData.msg) || isBusy(repData.msg) || isOutTime(repData.msg) -> {
                        cancelPending(true)
                        return
                    }
                    else -> {
                        SocketManager.closeSocket()
                        sendStatus(
                            StatusCode.READCARD_FAILE.code,
                            "" + repData.msg
                        )
                        // 非循环读卡的情况下需要关闭socket
                        if (!this.autoRetry) {
                            this.onRetry()
                        } else {
                            this.idle = true
                        }
                        return
                    }
                }
            }
            processSocketData(repData)
        } catch (e: Exception) {
            LogUtils.e(tag, "")
            sendStatus(StatusCode.READCARD_READING.code, "")
            cancelPending(true)
        }
    }

    /**
     * blockIndex selects the command and expected length from LocalCmd tables. Nothing is sent
     * once readingData is false. Sectors 3 to 5 need at least nDataLen bytes and keep exactly that
     * many. Index 6 accepts any non-empty reply and keeps an all-zero reply whole. Any rejected
     * reply stops sector reading and retries with cancelPending(true).
     */
    override fun onSectorRead(blockIndex: Int) {
        val nDataLen = LocalCmd.CMD_READ_LENGTH[blockIndex]
        val sendData = byteArrayOf() + LocalCmd.CMD_USB_READ[blockIndex]
        if (!readingData) {
            return
        }
        BleZGManager.init.sendCCAPDUData(sendData, false)

        var data = BleZGManager.init.receiveCCData(nDataLen, 800, false)
        when (blockIndex) {
            3 -> sector3Data =
                if (data != null && data.size >= nDataLen) {
                    data.copyOfRange(
                        0,
                        nDataLen
                    )
                } else {
                    data = null
                    null
                }
            4 -> sector4Data =
                if (data != null && data.size >= nDataLen) {
                    data.copyOfRange(
                        0,
                        nDataLen
                    )
                } else {
                    data = null
                    null
                }
            5 -> sector5Data =
                if (data != null && data.size >= nDataLen) {
                    data.copyOfRange(
                        0,
                        nDataLen
                    )
                } else {
                    data = null
                    null
                }
            6 -> fingerprintData =
                when {
                    data != null && data.isNotEmpty() ->
                        if (BytesUtils.isByteArrayAllZero(data)) data else data.copyOfRange(
                            0,
                            nDataLen
                        )
                    else -> {
                        data = null
                        null
                    }
                }
        }
        if (data == null) {
            readingData = false
            sendStatus(
                StatusCode.READCARD_READING.code,
                "ReadDGDatav$blockIndex 本地通讯失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code
            )
            cancelPending(true)
            return
        }
    }

    override fun isConnected(): Boolean {
        return ChannelInstance.isConnected()
    }

    /**
     * Setting idle makes the running task and onRetry return early. The listener is cleared before
     * the final status is sent, and the Bluetooth device is disconnected.
     */
    override fun readCardStop() {
        LogUtils.i(tag, "")
        readingData = false
        this.idle = true
        this.readCardListener = null
        SocketManager.closeSocket()
        this.pendingFuture?.let {
            if (!it.isDone)
                it.cancel(true)
        }

        sendStatus(StatusCode.READCARD_READING.code, "读卡关闭成功")

        BleZGManager.init.disConnectBtDevice()
    }

    /**
     * Clears cached card data, the listener and the stored Bluetooth address, and cancels
     * unfinished work before disconnecting. It does not change idle.
     */
    override fun readCardReleaseDestory() {
        idCardData = null
        passportData = null
        this.readCardListener = null
        SpManager.bluetoothAddress = ""

        this.pendingFuture?.let {
            if (!it.isDone)
                it.cancel(true)
        }

        BleZGManager.init.disConnectBtDevice()
    }


    /**
     * Returns null unless the hardware is F4 and the channel is connected.
     */
    override fun sendAPDUWithReturn(apduData: ByteArray, timeout: Int): ByteArray? {
        if (isF4Hardware() && ChannelInstance.isConnected()) {
            return BleZGManager.init.sendAPDUWithReturn(
                apduData, 256, timeout, false
            )
        }
        return null
    }


    /**
     * Other hardware, or a dropped channel, falls back to the base transceive.
     */
    override fun transceive(data: ByteArray): ByteArray {
        return if (isF4Hardware() && ChannelInstance.isConnected()) {
            BleZGManager.init.sendAPDUWithReturn(data, 256, 350, false)
        } else super.transceive(data)
    }

    /**
     * Uses the same framing as handleRepData: it drops the first 3 bytes and the last byte, and a
     * reader reply is required. Only then is readingData set, which lets onSectorRead send.
     * Constant.isOneReadAllCardData selects reading all sectors or the first-time set.
     */
    fun processSocketData(repData: RepSocketData?) {
        LogUtils.i(tag, "当前解码进度===========================3===========================")

        try {
            val bt = repData?.data?.size ?: kotlin.run {
                LogUtils.e(tag, "")
                sendStatus(StatusCode.READCARD_READING.code, "")
                cancelPending(true)
                return
            }
            val btnew = ByteArray(bt - 4)
            System.arraycopy(repData.data, 3, btnew, 0, bt - 4)
            run {
                BleZGManager.init.sendCCAPDUData(btnew, true)
                // The reply is only tested for null; its content is not used.
                BleZGManager.init.receiveCCData(64)

            }.takeIf {
                it != null
            } ?: run {
                sendStatus(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败3,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                cancelPending(true)
                return
            }

            readingData = true
            if (!Constant.isOneReadAllCardData) {
                readSectorsFirstTime()
            } else readAllSectors()
        } catch (e: Exception) {
            LogUtils.e(tag, "")
            sendStatus(StatusCode.READCARD_READING.code, "")
            cancelPending(true)
        }
    }

}
