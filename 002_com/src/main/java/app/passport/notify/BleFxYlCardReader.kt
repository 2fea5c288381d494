/*
 * Runs card reading over a connected Bluetooth reader and hands the decoding of ID cards and
 * passports to a socket server. `init` saves server and device settings and builds the `SNH` value
 * from the reader's hardware id. `startAutoReading` arms a session that `idle` guards, and
 * `onRetry` and `cancelPending` then run each attempt as a job on `executor`. A passport goes
 * through `onTokenValid`, which answers the server's APDU requests until a result arrives. An ID
 * card goes through `onTokenValid`, then `handleRepData`, then `onDecodeStageThree`, then sector
 * reads. Most local failures call `cancelPending(true)`, which keeps cached data and counts
 * attempts in `readStatus`.
 */
package app.passport.notify

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.text.TextUtils
import app.card.CardReader
import app.card.ReadCardBase
import app.idcard.socket.ReaderRequestBuilder
import app.idcard.socket.SocketManager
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
import com.vallerex.enums.MsgTypeEnums
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.ble.abt.ChannelInstance
import com.vallerex.local.ble.fx.BleFXYLManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import java.util.ArrayList
import java.util.HashMap

/**
 * BLE_FX_YL 蓝牙读卡实现
 */
class BleFxYlCardReader(): ReadCardBase() {

    /**
     * Every instance sets the global read type to BLE_FX_YL when it is constructed, so code that
     * reads `Constant.READCARD_TYPE` sees this reader from then on; the `BLEDataCacheBean()`
     * result is not kept.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.BLE_FX_YL
        BLEDataCacheBean()
    }

    /**
     * Stores the server endpoint and identity values, then asks the reader for its hardware id;
     * the outcome goes to `initListener` through exactly one `onResponse` call in each of the
     * three branches.
     */
    override fun init(
        context: Context, appId:String, ip : String, port : Int,
        initListener: InitListener
    ){
        // The IP and port are overridden only when both are given, so an empty IP or a port of 0
        // keeps the current `Constant` and `SpManager` endpoint.
        if(!TextUtils.isEmpty(ip) && port != 0){ // 自定义传入IP地址和端口
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        val deviceId = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        // The token is cleared on each init, so the first read after it has to open a new socket
        // session to get one.
        SpManager.token = ""
        SpManager.appid = appId
        // The hardware id request needs a live channel; without one, init fails at once with a
        // hint to check the Bluetooth connection.
        if(ChannelInstance.isConnected() ) {
            //发送获取硬件唯一性id指令
            BleFXYLManager.init.sendCCAPDUData(byteArrayOf())
            // Reads up to 17 bytes with a 1000 ms timeout; a null or short reply is handled as a
            // failed init just below.
            val bytes = BleFXYLManager.init.receiveCCData(17,1000,false)
            // Only the first 6 bytes are used, so any reply of 6 bytes or more is accepted.
            if (bytes != null && bytes.size >= 6) {
                val uuid = BytesUtils.bytesToHexString(bytes.copyOfRange(0,6))
                Constant.hardwareNumber = uuid
                // For example, appId "A1", hardware hex "0A0B0C0D0E0F" and device id "D9" give SNH
                // "A1&0A0B0C0D0E0F&D9".
                Constant.SNH = appId + "&" + uuid + "&" + deviceId
                SpManager.SNH = Constant.SNH
                SpManager.hardwareNumber = uuid
                initListener.onResponse(StatusCode.ININ_OK.code, StatusCode.ININ_OK.msg)
            }else{
                initListener.onResponse(
                    StatusCode.ININ_FAILE.code,
                    StatusCode.ININ_FAILE.msg + ""
                )
            }
        }else{
            initListener.onResponse(
                StatusCode.ININ_FAILE.code,
                StatusCode.ININ_FAILE.msg + ",请检查蓝牙设备是否连接成功"
            )
        }
    }

    /**
     * Calls the shared default `startAutoReading` and then reports to the listener that loop
     * reading is not supported by this reader.
     */
    @Synchronized
    override fun startReading(context: Context, listener: ReadCardListener) {
        CardReader.CardReaderDefaults.startAutoReading(context, listener)
        listener.onReadCardState(
            StatusCode.READCARD_FAILE.code,
            "暂不支持循环读取"
        )
    }

    /**
     * Lets the base class handle the call first, then reports that passport or pass reading is not
     * supported through this entry point.
     */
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
        readCardListener.onReadCardState(
                StatusCode.READCARD_FAILE.code,
                "暂不支持护照/通行证读取"
        )
    }

    @Synchronized
    override fun startAutoReading(context: Context, readCardListener: ReadCardListener) {
        CardReader.CardReaderDefaults.startReading(context, readCardListener)
        LogUtils.i(tag, "开启外部调用单次读卡")
        // A session that is already running makes this call a no-op; `idle` goes back to true only
        // when an attempt finishes or `readCardStop` runs.
        if (!idle) return
        idle = false
        // With `autoRetry` true, a finished attempt sets `idle` and stops, because the
        // `!autoRetry` branches that would call `onRetry` are not taken.
        autoRetry = true
        this.readCardListener = readCardListener
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context);
        if (this.readCardListener != null) {
            sendStatus(StatusCode.READCARD_READING.code, "")
            retryCount = 0
            // Begins the first attempt through the same path that is used for restarts.
            onRetry()
        }
    }


    /**
     * Starts a fresh attempt: it clears the per-attempt state, including the `readStatus` retry
     * counter and the last `uuid`, and then calls `cancelPending(false)`, which also drops cached
     * sector data.
     */
    override fun onRetry() {
        LogUtils.i(tag, "")
        try {
            // After `readCardStop` sets `idle`, retries stop here.
            if (idle) return
            pendingRequest = ""
            readStatus = 0
            retryCount = 0
            uuid = ""
            cancelPending(false)
        } catch (e: Exception) {
            // After any exception while resetting, failure is reported with the unknown-error code
            // and the reset is attempted again.
            sendStatus(StatusCode.READCARD_FAILE.code, ""+StatusCode.UNKONW_ERROR.code)
            LogUtils.e(tag,""+e.message)
            onRetry()
        }
    }


    /**
     * Tears down the current attempt and, when the channel is up, submits a new attempt job;
     * `keepData` true keeps `dn` and the sector data so that a retry for the same card can reuse
     * them.
     */
    override fun cancelPending(keepData: Boolean) {
        // Clearing `readingData` makes any sector read that is still queued return in
        // `onSectorRead` without sending anything.
        readingData = false
        SocketManager.closeSocket()
        // An unfinished earlier job is cancelled with interruption, so that only one attempt job
        // is active at a time.
        if (pendingFuture != null && pendingFuture?.isDone == false) {
            pendingFuture?.cancel(true)
        }
        //判断蓝牙模块是否连接
        if (ChannelInstance.isConnected()) {
            // Only a full restart clears the card number and sector caches and resets `startTime`;
            // retries with `keepData` true keep them.
            if (!keepData) {
                //重置数据
                dn = ""
                startTime = SystemClock.elapsedRealtime()
                sector3Data = null
                sector4Data = null
                sector5Data = null
                fingerprintData = null
            }
            pendingFuture = executor.submit(Runnable {

                // The job can be queued before `readCardStop`; checking `idle` first makes a
                // stopped session do no device or socket work.
                if (idle) return@Runnable
                try {

                    //判断是护照否还是证
                    if (isPassport) { //护照/通行证
                        sendStatus(
                            StatusCode.FIND_CARD_SUCCESS.code,
                            StatusCode.FIND_CARD_SUCCESS.msg
                        )
                        sendStatus(StatusCode.READCARD_START.code, "")
                        // When a photo is requested, a cached passport without an image is
                        // discarded, so that the cache can't return a result missing the photo.
                        if (Constant.isPassportPhoto) {
                            if (passportData?.image == null) passportData = null
                        }
                        //本地缓存命中时直接返回
                        if(Constant.isOpenLocalCache){
                            // A cache hit needs the document number, birth date and expiry date
                            // all to match the values for this read; the cached result is then
                            // sent again without contacting the server.
                            if (passportData?.documentNumber == documentNumber) {
                                if (passportData?.dateOfBirth == dateOfBirth) {
                                    if (passportData?.dateOfExpiry == dateOfExpiry) {
                                        readStartTime = SystemClock.elapsedRealtime()
                                        passportData?.duration = SystemClock.elapsedRealtime() - startTime
                                        // The cached bitmap is removed when no photo was
                                        // requested, so the listener gets the same shape of result
                                        // as from a new read.
                                        if(!Constant.isPassportPhoto){
                                            passportData?.headBitmap = null
                                        }
                                        sendStatus(StatusCode.READCARD_SUCCESS.code, "")
                                        handler.post(PassportReadNotifier(this))
                                        // Each finished attempt ends in this pattern: without
                                        // `autoRetry` a new attempt starts, otherwise the session
                                        // goes idle.
                                        if (!autoRetry) {
                                            onRetry()
                                            return@Runnable
                                        }
                                        idle = true
                                        return@Runnable
                                    }
                                }
                            }
                        }

                        // Both cached results are cleared before a server read, so a failed read
                        // can't leave an old result to be reported as the current one.
                        idCardData = null
                        passportData = null

                        LogUtils.i(tag, "")
                        // The socket session is reused only when a token exists and the session is
                        // younger than 180000 ms; for example, opened at 10000 ms and checked at
                        // 200000 ms gives 190000 > 180000, so the token is cleared and a new
                        // connection is made.
                        if (SpManager.token == "" || socketStartTime == 0L || SystemClock.elapsedRealtime() - socketStartTime > 180000) {
                            SpManager.token = ""
                            SocketManager.connect(this)
                        } else {
                            onTokenValid()
                        }
                        return@Runnable
                    }
                    // From this point the job handles an ID or IC card, so any passport result is
                    // dropped.
                    passportData = null
                    LogUtils.i("readcard", "发送寻卡指令")
                    sendStatus(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                    // The UID query is tried first with a 300 ms timeout; only when it gets no
                    // reply is the IC card query tried.
                    BleFXYLManager.init.sendCCAPDUData(LocalCmd.Cmd_Uid,true)
                    val uidData = BleFXYLManager.init.receiveCCData(24,300,false)     // 接收数据
                    if(uidData == null){  // 检查是否是ic卡
                        BleFXYLManager.init.sendCCAPDUData(LocalCmd.Cmd_ic,true)
                        val icData = BleFXYLManager.init.receiveCCData(64,300,false)     // 接收数据
                        // A missing IC reply reports a find failure; the job stops there only if
                        // the session was stopped in the meantime, and otherwise it continues to
                        // the failure path below.
                        if(icData == null) {
                            sendStatus(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                            if (idle) return@Runnable
                        }
                        if (icData != null){
                            // An IC card is recognised by its first two status bytes matching
                            // `Cmd_ic_OK`.
                            if(icData[0] == LocalCmd.Cmd_ic_OK[0] && icData[1] == LocalCmd.Cmd_ic_OK[1]){ // 是ic卡
                                sendStatus(StatusCode.FIND_CARD_SUCCESS.code,StatusCode.FIND_CARD_SUCCESS.msg)
                                val dataHex = BytesUtils.bytesToHexString(icData)
                                // The length is byte 3 of the reply (hex characters 6–7), and the
                                // id is the next `length` bytes; for example, byte 3 = 0x04 gives
                                // length 4 and takes hex characters 8 to 16, which are bytes 4–7.
                                val length  = BytesUtils.hexToDec(dataHex.subSequence(6,8).toString())
                                uuid = dataHex.subSequence(8,8+ (length*2)).toString()
                                icCardType = StatusCode.CARD_IC.code
                                sendStatus(StatusCode.READCARD_SUCCESS.code,"其他类型卡类型，解码完成")
                                handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_NFC)
                                // An IC card is complete after its id is read; there is no server
                                // decoding, and the session goes idle.
                                idle = true
                                return@Runnable
                            }
                        }
                        sendStatus(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                        sendStatus(StatusCode.READCARD_FAILE.code, "")
                        idle = true
                        return@Runnable
                    } else {
                        Constant.count = 0L
                        if (idle) return@Runnable
                        // A valid UID reply starts with the two bytes of `Cmd_Uid_OK`, followed by
                        // 8 id bytes at offsets 2–9, which become a 16-character hex `uuid`; a
                        // reply shorter than 10 bytes throws in `arraycopy` and reaches the catch
                        // below.
                        if(uidData[0] == LocalCmd.Cmd_Uid_OK[0] && uidData[1] == LocalCmd.Cmd_Uid_OK[1]){
                            val dateArray = ByteArray(8)
                            System.arraycopy(uidData,2,dateArray,0,8)
                            uuid = BytesUtils.bytesToHexString(dateArray)
                        }else{
                            sendStatus(
                                StatusCode.FIND_CARD_FAIL.code,
                                StatusCode.FIND_CARD_FAIL.msg
                            )
                            sendStatus(StatusCode.READCARD_FAILE.code, "")
                            idle = true
                            return@Runnable
                        }
                        Constant.count = 0L
                        LogUtils.i("readcard", "" + uuid)
                    }
                    // `startTime` is reset after detection, so the duration reported for a cache
                    // hit covers only the reading stage.
                    startTime = SystemClock.elapsedRealtime()
                    sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                    sendStatus(StatusCode.READCARD_START.code, "")
                    if(Constant.isOpenLocalCache){
                        // The cache holds one card, and the lookup key is the UID that was just
                        // read, so a different card always misses.
                        if (idCardData?.uuid == uuid) {
                            readStartTime = SystemClock.elapsedRealtime()
                            idCardData?.distime = SystemClock.elapsedRealtime() - startTime
                            sendStatus(StatusCode.READCARD_SUCCESS.code, "")
                            handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_IMG)
                            if (!autoRetry) {
                                onRetry()
                                return@Runnable
                            }
                            idle = true
                            return@Runnable
                        }
                    }

                    idCardData = null
                    // `readStatus` counts server attempts since the last `onRetry`: the first
                    // entry moves it from 0 to 1, and retries through `cancelPending(true)` raise
                    // it to 4, so the fifth entry fails with the socket system code.
                    if (readStatus > 3) {
                        LogUtils.i(tag, "")
                        sendStatus(StatusCode.READCARD_FAILE.code, ""+StatusCode.SOCKET_SYS_CODE.code)
                        if (!autoRetry) {
                            onRetry()
                            return@Runnable
                        }
                        idle = true
                        return@Runnable
                    }
                    readStatus += 1
                    LogUtils.i(tag, "")
                    // Connecting to the server comes next; the decode then continues in
                    // `onTokenValid` on this reader.
                    SocketManager.connect(this)
                } catch (e: Exception) {
                    // The exception message is passed to the listener as the failure detail.
                    sendStatus(StatusCode.READCARD_FAILE.code, ""+e.message)
                    LogUtils.e(tag,""+e.message)
                    if (!autoRetry) {
                        onRetry()
                        return@Runnable
                    }
                    idle = true
                }

            })
        } else {
            // Without a channel, the session is stopped and disconnected before the local data
            // error is reported.
            readCardStop()
            sendStatus(StatusCode.READCARD_FAILE.code, "" + StatusCode.LOCAL_DATA_ERROR.code)
        }
    }


    /**
     * Runs stage one of a decode after the socket session is ready: a passport exchange when
     * `isPassport` is set, otherwise the request built from the card number.
     */
    override fun onTokenValid() {
        if (isPassport) {
            passportData = null
            // The 12000 ms limit of the passport exchange below is measured from this point.
            startTime = SystemClock.elapsedRealtime()
            try {
                val map = HashMap<String, Any?>()
                val data = SocketManager
                map["type"] = MsgTypeEnums.startTalvadex.typeName
                map["documentNumberStr"] = documentNumber
                map["dateOfBirthStr"] = dateOfBirth
                map["dateOfExpiryStr"] = dateOfExpiry
                map["canNumberStr"] = canNumber
                map["isPassportPhoto"] = Constant.isPassportPhoto
                // The photo decode type is sent as the fixed value 2.
                map["decodePhotoType"] = 2
                map["token"] = SpManager.token
                val deviceType = ReaderRequestBuilder.getDeviceTypeCode()
                if (deviceType != null)
                    map["sdkCode"] = deviceType
                var success = false
                val msgStr = JsonUtils.toJson(map)
                // Messages are sent as one JSON object ending in a newline; the loop below reads
                // one reply at a time with `readByBufferedReader`.
                data.sendMessage("$msgStr\n")
                // The server controls the exchange: it sends APDUs for the reader to run, and it
                // ends the loop with a result or a failure.
                while (true) {
                    val content: String? = data.readByBufferedReader()
                    try {
                        val bodyModel: SDKMsgBean? = JsonUtils.fromJson(
                            content,
                            SDKMsgBean::class.java
                        )
                        var time: Long = 0
                        val result: MutableList<Any?> = ArrayList<Any?>()
                        if (bodyModel != null) {
                            // A single APDU request is forwarded to the reader, and the reply is
                            // sent back tagged with the same `uid`, so the server can match
                            // answers to its requests.
                            if (bodyModel.type == MsgTypeEnums.sendApdu.typeName) {
                                map.clear()
                                map["type"] = MsgTypeEnums.apduResponse.typeName
                                map["uid"] = bodyModel.uid
                                map["data"] = BleFXYLManager.init.sendAPDUWithReturn(bodyModel.data,256,500,false)
                                map["token"] = SpManager.token
                                val deviceType = ReaderRequestBuilder.getDeviceTypeCode()
                                if (deviceType != null)
                                    map["sdkCode"] = deviceType
                                data.sendMessage(
                                    "${JsonUtils.toJson(map)}\n"
                                )
                            } else if (bodyModel.type == MsgTypeEnums.startTalvaDexImage2.typeName) {
                                // `time` marks the start of the batch; the `finally` block
                                // computes the elapsed time into `e`, which is not used
                                // afterwards.
                                time = SystemClock.elapsedRealtime()
                                try {
                                    try {
                                        val dataMulti = bodyModel.dataMulti
                                        // Batch commands are sent in order and empty ones are
                                        // skipped; if a command throws, the loop stops, and the
                                        // replies collected so far are still sent back in
                                        // `finally`.
                                        if (dataMulti != null) {
                                            for (key in dataMulti) {
                                                if (key.count() == 0) continue
                                                val res= BleFXYLManager.init.sendAPDUWithReturn(key,256,500,false)
                                                result.add(res)
                                            }
                                        }
                                    } catch (e: Exception) {
                                        // 指令失败时仍回传已取得的结果
                                    }
                                } finally {
                                    val e = SystemClock.elapsedRealtime() - time

                                    map.clear()
                                    map["type"] = MsgTypeEnums.apduResponseMulti.typeName
                                    map["uid"] = bodyModel.uid
                                    map["dataMulti"] = result
                                    map["token"] = SpManager.token
                                    val deviceType = ReaderRequestBuilder.getDeviceTypeCode()
                                    if (deviceType != null)
                                        map["sdkCode"] = deviceType
                                    data.sendMessage(
                                        "${JsonUtils.toJson(map)}"
                                    )
                                }
                            } else if (bodyModel.type == MsgTypeEnums.talvaDexKeySeed.typeName) {

                            } else if (bodyModel.type == MsgTypeEnums.resultOk.typeName) {
                                // A success result ends the loop, and its `msg` JSON becomes the
                                // passport data.
                                success = true
                                passportData = JsonUtils.fromJson(
                                    bodyModel.msg,
                                    TalvaDexData::class.java
                                )
                            } else if (bodyModel.type == MsgTypeEnums.resultFail.typeName) {
                                // A failure result also ends the loop, with no passport data,
                                // which leads to the failure path below.
                                success = true
                                passportData = null
                            }
                        }
                    } catch (e: Exception) {
                        // 处理应答出错时结束等待
                        success = true
                    }
                    // The limit is checked only after each reply has been read; for example, at
                    // 12500 ms without a result the loop exits with `passportData` still null and
                    // reports failure.
                    if (!success && SystemClock.elapsedRealtime() - startTime < 12000) continue
                    // A null `passportData` covers a reported failure, the timeout and an
                    // unparseable success message.
                    if (passportData == null) {
                        SocketManager.closeSocket()
                        sendStatus(StatusCode.READCARD_FAILE.code, "")
                        if (!autoRetry) onRetry() else idle = true
                        return
                    }
                    // The socket is closed before success is reported; the listener is notified
                    // through the handler.
                    SocketManager.closeSocket()
                    sendStatus(
                        StatusCode.READCARD_SUCCESS.code,
                        StatusCode.READCARD_SUCCESS.msg
                    )
                    handler.post(PassportReadNotifier(this))
                    if (!autoRetry) onRetry() else idle = true
                    return
                }
            } catch (e: Exception) {
                // An exception while building or sending the first request reports failure and
                // ends the session in the usual way.
                LogUtils.e(tag, "" + e.message)
                sendStatus(StatusCode.READCARD_FAILE.code, "")
                if (!autoRetry) onRetry() else idle = true
            }
            return
        }
        LogUtils.i(tag, "")
        try {
            // The stored 64-character card number is reused only on later attempts; when
            // `readStatus` is 1, which is the first server attempt after `onRetry`, it is always
            // read from the device again.
            if (readStatus != 1 && !TextUtils.isEmpty(dn) && dn?.length == 64) {
            } else {
                // A reply timeout of 500 ms; no reply clears `dn` and starts a retry that keeps
                // the sector data.
                BleFXYLManager.init.sendCCAPDUData(LocalCmd.CMD_USB_READ[0],true)
                val dgData = BleFXYLManager.init.receiveCCData(50,500,false)     // 接收数据
                if(dgData == null){
                    dn = ""
                    sendStatus(StatusCode.READCARD_READING.code, ""+ StatusCode.LOCAL_DATA_ERROR.code)
                    cancelPending(true)
                    return
                }
                // The card number is the 32 bytes at offsets 2–33 of the reply, which is 64 hex
                // characters and matches the length check above.
                val dnArray = ByteArray(32)
                System.arraycopy(dgData,2,dnArray,0,32)
                // A reply that is all zero bytes is treated as no card data and retried like a
                // missing reply.
                if(BytesUtils.isByteArrayAllZero(dgData)) {
                    dn = ""
                    sendStatus(StatusCode.READCARD_READING.code, "")
                    cancelPending(true)
                    return
                }
                val dataKEY = BytesUtils.bytesToHexString(dnArray)
                // A different card number means the cached sectors belong to another card, so they
                // are dropped before the new number is stored.
                if(dataKEY != dn){
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    fingerprintData = null
                }
                dn = dataKEY
            }
            LogUtils.i(tag, "dnData： $dn")
            val dnData = BytesUtils.hexStringToBytes(dn)
            // The request carries the card number under the command value -1; `decodeByServer`
            // goes on with it from `pendingRequest`.
            pendingRequest = ReadCardUtils.socketCmd(
                -1,
                dnData
            )
            decodeByServer()
        } catch (e: Exception) {
            // Every exception in the ID card stage one is retried while keeping the data.
            sendStatus(StatusCode.READCARD_READING.code, "")
            cancelPending(true)
        }
    }

    /**
     * 解码第二阶段：回传设备数据并处理服务端应答
     */
    override fun handleRepData(data: RepSocketData?) {
        LogUtils.i(tag, "当前解码进度===========================2===========================")
        try {
            // The server's stage-one reply provides 8 bytes at offsets 10–17, which are appended
            // to the second local read command; a null or shorter reply throws in `arraycopy` and
            // reaches the retry in the catch.
            val iccd1Data = data?.data
            LogUtils.i(tag, "byteArrays： ${BytesUtils.bytesToHexString(iccd1Data)}")

            val writeData  = ByteArray(8)
            System.arraycopy(iccd1Data,10,writeData,0,8)
            BleFXYLManager.init.sendCCAPDUData(LocalCmd.CMD_USB_READ[1] + writeData,true)
            // A device reply timeout of 500 ms; without a reply, the attempt is retried with the
            // data kept.
            val dgData = BleFXYLManager.init.receiveCCData(30,500,false)     // 接收数据
            if(dgData == null){
                sendStatus(StatusCode.READCARD_READING.code,"本地通信失败1,重试中"+ StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(true)
                return
            }
            // The device reply is sent back as command 1, and the server's answer is read on the
            // same connection.
            val request = ReadCardUtils.socketCmd(1,dgData)!!
            SocketManager.sendMessage(request)
            val repData = SocketManager.socketReadMsg("");
            if (repData == null) {
                sendStatus(StatusCode.READCARD_READING.code, "");
                cancelPending(true)
                return
            } else {
                // A success answer moves to stage three with this same reply.
                if (repData.success) {
                    onDecodeStageThree(repData)
                    return
                }
                else{
                    // Token-expired, busy and timeout answers are treated as worth retrying;
                    // because `readStatus` is not reset here, these retries count toward the limit
                    // in the attempt job.
                    if (isTokenExpired((repData.msg))||isBusy(repData.msg)||isOutTime(repData.msg)){
                        cancelPending(true)
                        return
                    } else {
                        // Any other server failure ends the attempt, and the server's message is
                        // passed to the listener.
                        SocketManager.closeSocket()
                        val code = StatusCode.READCARD_FAILE.code;
                        sendStatus(code,"" + repData.msg);
                        if (!autoRetry) {
                            onRetry()
                            return
                        }
                        idle = true
                        return
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e(tag, "")
            sendStatus(StatusCode.READCARD_READING.code, "")
            cancelPending(true)
        }
    }

    /**
     * 触发读取指定数组项
     */
    override fun onSectorRead(sector : Int){
        // The expected length and the command both come from tables indexed by `sector`, so
        // `sector` has to be a valid index into both.
        val length = LocalCmd.CMD_READ_LENGTH[sector]
        var cmd = byteArrayOf()
        cmd += LocalCmd.CMD_USB_READ[sector]
        // The check comes after the command is built but before it is sent, so a cancelled read
        // sends nothing to the device.
        if (!readingData) return
        BleFXYLManager.init.sendCCAPDUData(cmd,false)
        var cData = BleFXYLManager.init.receiveCCData(length,800,false)     // 接收数据
        // For sectors 3–5, a reply shorter than the expected length counts as a failure and clears
        // that sector's cache.
        when(sector){
            3 -> {
                if (cData != null && cData.size >= length) sector3Data = cData.copyOfRange(0,length) else { cData = null; sector3Data = null }
            }
            4 -> {
                if (cData != null && cData.size >= length) sector4Data = cData.copyOfRange(0,length) else { cData = null; sector4Data = null }
            }
            5 -> {
                if (cData != null && cData.size >= length) sector5Data = cData.copyOfRange(0,length) else { cData = null; sector5Data = null }
            }
            6 -> {
                // The fingerprint sector accepts an all-zero reply as it is, without trimming; any
                // other non-empty reply is trimmed to the expected length.
                if (cData == null || cData.isEmpty()){
                    cData = null
                    fingerprintData = null
                }else {
                    fingerprintData = if(BytesUtils.isByteArrayAllZero(cData)){
                        cData
                    }else{
                        cData.copyOfRange(0,length)
                    }
                }
            }
        }
        // For any sector not listed above, only a null reply leads here; on failure, further
        // sector reads stop and the attempt is retried with the other sectors' data kept.
        if(cData == null) {
            readingData = false
            sendStatus(
                StatusCode.READCARD_READING.code,
                "ReadDGDatav"+sector+" 本地通讯失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code
            )
            cancelPending(true)
        }
    }

    override fun isConnected(): Boolean {
        return ChannelInstance.isConnected()
    }

    /**
     * Ends the session for good: `idle` makes queued jobs and `onRetry` return at once, the
     * listener is detached, and the Bluetooth device is disconnected.
     */
    override fun readCardStop() {
        LogUtils.i(tag, "")
        readingData = false
        idle = true
        readCardListener = null
        SocketManager.closeSocket()
        if (pendingFuture != null && pendingFuture?.isDone == false) {
            pendingFuture?.cancel(true)
        }
        sendStatus(StatusCode.READCARD_READING.code,"读卡关闭成功")
        BleFXYLManager.init.disConnectBtDevice()
    }

    /**
     * Drops cached results and the listener, and clears the saved Bluetooth address, so the next
     * use does not connect to the old device.
     */
    override fun readCardReleaseDestory() {
        idCardData = null
        passportData = null
        readCardListener = null
        SpManager.bluetoothAddress = "" // 销毁对象时需要清除记录的mac地址
        if (pendingFuture != null && pendingFuture?.isDone == false) {
            pendingFuture?.cancel(true)
        }
        BleFXYLManager.init.disConnectBtDevice()
    }



    /**
     * Direct APDU access is given only for F4 hardware on a connected channel; in every other case
     * it returns null.
     */
    override fun sendAPDUWithReturn(apdu : ByteArray, outTime: Int) : ByteArray?{
        if (isF4Hardware() && ChannelInstance.isConnected()){
            return BleFXYLManager.init.sendAPDUWithReturn(apdu,256, outTime, false)
        }
        return null
    }

    /**
     * Same condition as above, but with a fixed 350 ms timeout; in other cases the base class
     * handles the call.
     */
    override fun transceive(data : ByteArray) : ByteArray{
        if (isF4Hardware() && ChannelInstance.isConnected()){
            return BleFXYLManager.init.sendAPDUWithReturn(data,256, 350, false)
        }
        return super.transceive(data)
    }

    /**
     * Stage three: it sends the third local command together with the same 8 server bytes (offsets
     * 10–17) that stage two used, checks that the device replies, and then starts reading sectors.
     */
    fun onDecodeStageThree(data : RepSocketData?){
        LogUtils.i(tag, "当前解码进度===========================3===========================")
        try {
            var uidData = LocalCmd.CMD_USB_READ[2]
            val iccd1Data = data?.data
            val writeData  = ByteArray(8)
            System.arraycopy(iccd1Data,10,writeData,0,8)
            uidData+= writeData
            BleFXYLManager.init.sendCCAPDUData(uidData,true)
            val checkData = BleFXYLManager.init.receiveCCData(64,500,false)
            // A device reply timeout of 500 ms; without a reply, the attempt is retried with the
            // data kept.
            if(checkData == null){
                sendStatus(StatusCode.READCARD_READING.code,"本地通信检查2失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(true)
                return
            }
            // Sector reads run only while `readingData` is true, so it is set before the reads
            // begin; `cancelPending` and `readCardStop` clear it.
            readingData = true
            // The `isOneReadAllCardData` setting chooses between reading every sector in one pass
            // and the first-time sector read path.
            if (Constant.isOneReadAllCardData){
                readAllSectors()
                return
            }
            readSectorsFirstTime()
        } catch (e: Exception) {
            LogUtils.e(tag, "")
            sendStatus(StatusCode.READCARD_READING.code, "")
            cancelPending(true)
        }
    }

}
