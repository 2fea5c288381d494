/*
 * Drives M1 card writes, key changes and reads through the SAM channel that ReadCardBase provides.
 * Each inner launcher takes a raw request array and reports a start status. Then, on the IO
 * dispatcher, it checks the array length, authenticates with the first eight bytes, wraps a
 * command with ApduCodec.packCommand and sends it with sendAndReadSAM2. A response counts as
 * accepted when byte 9 is 0x90. Each outcome is reported as two sendStatus calls: an
 * operation-specific code, then a general read-card code.
 */
package app.card.apdu

import app.card.CardReader
import app.card.ReadCardBase
import app.idcard.socket.SocketManager
import card.serial.io.ApduCodec
import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.BytesUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.content.Intent
import android.os.SystemClock
import android.text.TextUtils
import app.sam.serial.SamSerialDevice
import com.vallerex.readcard.ReadCardManager
import app.nfc.socialcard.SocialSecurityCardReader
import app.idcard.socket.ReaderRequestBuilder
import com.vallerex.bean.SDKMsgBean
import com.vallerex.bean.TalvaDexData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.MsgTypeEnums
import com.vallerex.extentions.RxLifeScope
import com.vallerex.local.sam.usb.SamUsbDevice
import com.vallerex.talvadex.TalvaDex
import com.vallerex.talvadex.TalvaDexCallback
import com.vallerex.talvadex.TalvaDexUtil
import com.vallerex.talvadex.interfaces.SendAPDUCallback
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.smartcards.ResponseAPDU
import net.sf.scuba.smartcards.sam.SAMCardService
import org.jmrtd.Util
import org.jmrtd.protocol.DESedeSecureMessagingWrapper
import talvadex.read.TalvadexReader

open class MultiCardReader: ReadCardBase() {

    inner class WriteCardLauncher(private val apdu: ByteArray) {
        suspend fun start() {
            sendStatus(StatusCode.M1_WRITE_START.code, StatusCode.M1_WRITE_START.msg)

            withContext(Dispatchers.IO) {
                // The request holds eight key bytes, a block byte at index 8 and at least one data
                // byte; 57 bytes leaves 48 data bytes, enough for three 16-byte blocks.
                if (apdu.size !in 10..57) {
                    sendStatus(StatusCode.M1_WRITE_FAIL.code, StatusCode.M1_WRITE_FAIL.msg)
                    sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.LOCAL_DATA_ERROR.msg)
                    return@withContext
                }

                // A block number 0..3 writes a single block; anything else writes three blocks in turn
                val cardBlock = when (apdu[8].toInt()) {
                    in 0..3 -> true
                    else -> false
                }

                // If authenticateM1Key returns false, the launcher returns at once and sends no
                // further status from this method.
                val keyContent = apdu.copyOfRange(0, 8)

                authenticateM1Key(keyContent).let {
                    if (!it) return@withContext
                }

                if (cardBlock) {

                    val msgBlock = apdu.copyOfRange(9, apdu.size)

                    var m1Content = msgBlock

                    // Single-block data is forced to exactly 16 bytes: 5 bytes are padded by
                    // padTo16Multiple, and 20 bytes are cut to their first 16.
                    if (m1Content.size < 16) {
                        m1Content = BytesUtils.padTo16Multiple(m1Content)
                    } else if (m1Content.size > 16) {
                        m1Content = m1Content.copyOfRange(0, 16)
                    }

                    // The command header is 0x22, 0, followed by request byte 0 and the block
                    // number taken from byte 8.
                    val msgApdu = byteArrayOf(0x22, 0) + byteArrayOf(apdu[0], apdu[8])

                    val un4Content = ApduCodec.encode(msgApdu + m1Content)

                    val readResponse = un4Content.sendAndReadSAM(64, 200)

                    // The size check keeps the index 9 read inside the response.
                    if (readResponse.size >= 10 && readResponse[9] == 0x90.toByte()) {

                        sendStatus(StatusCode.M1_WRITE_SUCCESS.code, StatusCode.M1_WRITE_SUCCESS.msg)

                        sendStatus(StatusCode.READCARD_SUCCESS.code, "写卡成功")

                    } else {
                        sendStatus(StatusCode.M1_WRITE_FAIL.code, StatusCode.M1_WRITE_FAIL.msg)
                        sendStatus(StatusCode.READCARD_FAILE.code, "写卡失败")
                    }
                    return@withContext
                }

                var status = true

                // The three slices below take bytes 0-15, 16-31 and 32-47 of this array, so the
                // padding must give at least 48 bytes; for example, 20 data bytes fill block 0 and
                // part of block 1.
                val padded = BytesUtils.padToMultiple(apdu.copyOfRange(9, apdu.size), 48)

                // Here the block number sent is the loop counter 0, 1, 2, not byte 8. Status turns
                // false if any single response lacks 0x90, so every block must be accepted for a
                // success report.
                for (i: Int in 0 until 3) {
                    val subBytes = padded.copyOfRange(i * 16, (i + 1) * 16)

                    val msgApdu = byteArrayOf(0x22, 0) + byteArrayOf(apdu[0], i.toByte())

                    val un4Content = ApduCodec.encode(msgApdu + subBytes)

                    val readResponse = un4Content.sendAndReadSAM(64, 200)

                    if (!(readResponse.size >= 10 && readResponse[9] == 0x90.toByte())) {
                        status = false
                    }
                }

                if (!status) {
                    sendStatus(StatusCode.M1_WRITE_FAIL.code, StatusCode.M1_WRITE_FAIL.msg)
                    sendStatus(StatusCode.READCARD_FAILE.code, "写卡失败")
                } else {
                    sendStatus(StatusCode.M1_WRITE_SUCCESS.code, StatusCode.M1_WRITE_SUCCESS.msg)
                    sendStatus(StatusCode.READCARD_SUCCESS.code, "写卡成功")
                }
            }
        }
    }

    inner class ChangePasswordLauncher(private val apdu: ByteArray) {
        suspend fun start() {
            sendStatus(StatusCode.M1_UPPSW_START.code, StatusCode.M1_UPPSW_START.msg)

            withContext(Dispatchers.IO) {

                // The request must be eight key bytes plus six bytes of new key data; its first
                // two bytes also go into the 0x23 command header.
                if (apdu.size != 14) {
                    sendStatus(StatusCode.M1_UPPSW_FAIL.code, StatusCode.M1_UPPSW_FAIL.msg)
                    sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.LOCAL_DATA_ERROR.msg)
                    return@withContext
                }


                val msgApdu = byteArrayOf(0x23, 0) + apdu.copyOfRange(0, 2)
                val passwordBytes = apdu.copyOfRange(8, apdu.size)

                // The command is built before authentication but sent only if authentication
                // succeeds.
                val password = ApduCodec.encode(msgApdu + passwordBytes)


                val keyContent = apdu.copyOfRange(0, 8)

                authenticateM1Key(keyContent).let {
                    if (!it) return@withContext
                }

                val readResponse = password.sendAndReadSAM(64, 200)

                if (readResponse.size >= 10 && readResponse[9] == 0x90.toByte()) {

                    sendStatus(StatusCode.M1_UPPSW_SUCCESS.code, StatusCode.M1_UPPSW_SUCCESS.msg)

                    sendStatus(StatusCode.READCARD_SUCCESS.code, "改密成功")

                } else {
                    sendStatus(StatusCode.M1_UPPSW_FAIL.code, StatusCode.M1_UPPSW_FAIL.msg)
                    sendStatus(StatusCode.READCARD_FAILE.code, "改密失败")
                }
            }
        }
    }

    inner class ReadCardLauncher(
        val apdu: ByteArray,
        val listener: ReadCardListener
    ) {
        suspend fun start() {
            sendStatus(StatusCode.M1_READ_START.code, StatusCode.M1_READ_START.msg)

            withContext(Dispatchers.IO) {


                // readCardBody gets the launcher itself, which carries apdu and listener; any
                // status after the start message comes from there.
                readCardBody(this@ReadCardLauncher)
            }
        }
    }

    /**
     * Reads an M1 card for [launcher]: bytes 0..7 of its request are the key, byte 8 the block
     * (0..3), or any other value for blocks 0, 1 and 2; each block is a 0x21 command through the
     * SAM, answered with status 0x90 and the 16 block bytes.
     */
    fun readCardBody(launcher: ReadCardLauncher) {
        val apdu = launcher.apdu
        if (apdu.size != 9) {
            sendStatus(StatusCode.M1_READ_FAIL.code, StatusCode.M1_READ_FAIL.msg)
            sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.LOCAL_DATA_ERROR.msg)
            return
        }
        if (!authenticateM1Key(apdu.copyOfRange(0, 8))) return
        val blocks = if (apdu[8] in 0..3) listOf(apdu[8]) else listOf<Byte>(0, 1, 2)
        val out = ByteArrayOutputStream()
        for (block in blocks) {
            val resp = ApduCodec.encode(byteArrayOf(0x21, 0, apdu[0], block)).sendAndReadSAM(64, 200)
            if (resp.size < 27 || resp[9] != 0x90.toByte()) {
                sendStatus(StatusCode.M1_READ_FAIL.code, StatusCode.M1_READ_FAIL.msg)
                sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                return
            }
            out.write(resp, 10, 16)
        }
        val m1Data = out.toByteArray()
        sendStatus(StatusCode.M1_READ_SUCCESS.code, BytesUtils.bytesToHexString(m1Data))
        handler.post { launcher.listener.onResultM1Data(m1Data) }
    }

    companion object {
        @JvmStatic
        fun readCardLoop(reader: MultiCardReader) {
            with(reader) {
                sendStatus(StatusCode.READCARD_START.code, "")
                startTime2 = SystemClock.elapsedRealtime()
                var res = ByteArray(0)
                var hasCard = false
                // 寻卡，最多 6 次
                for (x in 0..5) {
                    res = ApduCodec.CMD_FIND_CARD.sendAndReadSAM(64, 600)
                    if (res.size >= 10) {
                        if (res[9] == 0x9F.toByte()) {
                            hasCard = true
                            break
                        }
                    }
                }
                if (!hasCard) {
                    sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "01")
                    return
                }
                // 选卡，最多 4 次
                var cardReady = false
                for (i in 0..3) {
                    val ret = ApduCodec.CMD_SELECT_CARD.sendAndReadSAM(64, 600)
                    if (ret.size >= 10) {
                        if (ret[9] == 0x90.toByte()) {
                            cardReady = true
                            break
                        }
                    }
                }
                if (!cardReady) {
                    sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "02")
                    return
                }
                startTime2 = SystemClock.elapsedRealtime()
                // 读卡
                var idCardRawData = ByteArray(0)
                if (Constant.decodeImageType == DecodeImageType.LOCAL_DECODE_FINGER
                    || Constant.decodeImageType == DecodeImageType.SERVER_DECODE_FINGER) {
                    if (fingerMode) {
                        idCardRawData = ApduCodec.encode(byteArrayOf(0x30, 0x10)).sendAndReadSAM(2500, 1500)
                    } else {
                        idCardRawData = ApduCodec.readBlockCommand.sendAndReadSAM(2500, 1500)
                    }
                } else {
                    idCardRawData = ApduCodec.readBlockCommand.sendAndReadSAM(2500, 1500)
                }
                hasCard = idCardRawData.size >= 10 && idCardRawData[9] == 0x90.toByte()
                if (!hasCard) {
                    sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "03")
                    return
                }
                idCardData = ApduCodec.decodeIdCard(idCardRawData, startTime2)
                if (idCardData == null) {
                    sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "04")
                    return
                }
                sendStatus(
                    StatusCode.READCARD_SUCCESS.code,
                    StatusCode.READCARD_SUCCESS.msg
                )
                val cardData = idCardData
                if (cardData != null && cardData.fingerPrint.isNotEmpty()) {
                    cardData.fingerPrintData = ApduCodec.encodeFingerprint(cardData.fingerPrint)
                }
                handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_IMG)
                onReadSuccess()
            }
        }
    }

    // Its thread ends after a minute idle, so a dropped reader leaves none behind, and a reader
    // released and then used again (its USB device attached again) still gets one.
    val pollExecutor: ExecutorService = ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, LinkedBlockingQueue()).apply { allowCoreThreadTimeOut(true) }
    var stopped: Boolean = false
    @Volatile var running = true
    @Volatile var pollTask: Future<*>? = null
    @Volatile var startTime2: Long = 0

    fun startPollTask() {
        if (stopped) return
        if (pollTask != null && pollTask?.isDone?.not() == true) return // 正在读卡
        pollTask = pollExecutor.submit(Runnable { readCardLoop(this) })
    }

    open fun readSamCode(): String {
        var retry: Int = 0
        var exchangedRawSamCode: ByteArray = ByteArray(0)
        try {
            fingerMode = false
            do {
                retry++
                exchangedRawSamCode = ApduCodec.CMD_GET_SAM_INFO.sendAndReadSAM(64, 100)
                if (exchangedRawSamCode[9] == 0x90.toByte()
                    && exchangedRawSamCode[10].toInt() == 5 && exchangedRawSamCode[11].toInt() == 0) {
                    break
                }
            } while (retry < 3)
            if (exchangedRawSamCode[9] != 0x90.toByte()) return ""
            if (exchangedRawSamCode[10].toInt() == 5) {
                if (exchangedRawSamCode[11].toInt() == 0) {
                    samAuthEnabled = exchangedRawSamCode[12].toInt() == 33
                    if (exchangedRawSamCode[12].toInt() == 33) {
                        // SAM 认证，附带 16 字节随机数
                        val verifyTempCmd =
                            ByteArray(2).apply {
                                this[0] = 161.toByte(); this[1] = 32
                            } + BytesUtils.genRandomBytes(16)
                        val randomRet = ApduCodec.encode(verifyTempCmd)
                            .sendAndReadSAM(256, 100)
                        LogUtils.i("", "sam auth result = ${BytesUtils.bytesToHexString(randomRet)}")
                    }

                    // 下发 samCode
                    if (exchangedRawSamCode[12].toInt() == 33) {
                        if (Constant.samCode.isNotEmpty()) {
                            val setSamCodeRet =
                                ApduCodec.encode(ByteArray(0) + Constant.samCode)
                                    .sendAndReadSAM(64, 100)
                            LogUtils.i("", "${BytesUtils.bytesToHexString(setSamCodeRet)}")
                        }
                    }

                    if (exchangedRawSamCode[12].toInt() == 33) {
                        val readDoorTypeRet =
                            ApduCodec.encode(byteArrayOf(0xA0.toByte(), 0x19.toByte()))
                                .sendAndReadSAM(64, 100)
                        LogUtils.i("", "${BytesUtils.bytesToHexString(readDoorTypeRet)}")

                        val setDoorTypeNormalRet =
                            ApduCodec.encode(byteArrayOf(0xA0.toByte(), 0x16.toByte()))
                                .sendAndReadSAM(64, 100)
                        LogUtils.i("", "${BytesUtils.bytesToHexString(setDoorTypeNormalRet)}")
                    }

                    if (exchangedRawSamCode[12].toInt() == 0x10.toInt()) {
                        fingerMode = true
                        ApduCodec.CMD_FINGER_CLEAN.sendAndReadSAM(64, 100)
                        ApduCodec.CMD_FINGER_ON.sendAndReadSAM(64, 100)
                    }

                    ApduCodec.encode(byteArrayOf(0xA0.toByte(), 0x20.toByte(), 0x3C.toByte()))
                        .sendAndReadSAM(64, 200)

                    ApduCodec.encode(
                        byteArrayOf(
                            0xA0.toByte(),
                            0x21.toByte(),
                            0x02.toByte()
                        )
                    )
                        .sendAndReadSAM(64, 200)
                    return ApduCodec.decodeToString(exchangedRawSamCode)
                }
            }
        } catch (e: Exception) {
            return ""
        }
        return ""
    }

    fun sendMoveCommand(isOpen: Boolean) {
        val cmd = if (isOpen) {
            ApduCodec.CMD_MOVE_CARD_ON
        } else {
            ApduCodec.CMD_MOVE_CARD_OFF
        }
        cmd.sendAndReadSAM(64, 1000)
    }


    var fingerMode = false

    /** The SAM authenticates itself to the card (SAM information type 0x21). */
    var samAuthEnabled = false

    /** Passport-read hook of the readers; they start their passport session here. */
    open fun stopReading() {}
    /**
     * 通过 SAM 透传 APDU 读取电子护照
     */
    fun readPassport() {
        sendStatus(StatusCode.READCARD_START.code, "")
        startTime2 = SystemClock.elapsedRealtime()
        startTime = SystemClock.elapsedRealtime()

        LogUtils.d("readPassportData", "开始读取护照数据")


        //如果开启了缓存本地，先查看本地是否有
        if (Constant.isOpenLocalCache) {
            if (passportData?.documentNumber == documentNumber &&
                passportData?.dateOfBirth == dateOfBirth &&
                passportData?.dateOfExpiry == dateOfExpiry) {
                //走本地缓存了
                passportData?.duration = SystemClock.elapsedRealtime() - startTime2
                sendStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_IMG)
                return
            }
        }
        //清空数据
        passportData = null


        val service = SAMCardService(object : SendAPDUCallback {
            override fun sendAPDUWithReturn(
                commandAPDU: ByteArray,
                maxOutputLength: Long
            ): ByteArray {
                return this@MultiCardReader.sendAPDUWithReturn(commandAPDU, maxOutputLength.toInt()) ?: byteArrayOf()
            }
        })


        TalvaDexUtil.setLogCallback { tag, msg ->
            LogUtils.i(tag, msg)
        }

        TalvaDexUtil.startReadTask(
            ReadCardManager.contextWeakReference.get()!!,
            service,
            documentNumber,
            dateOfBirth,
            dateOfExpiry,
            Constant.isPassportPhoto, //是否解析人像
            0xDF,
            canNumber, //can码
            object : TalvaDexCallback {
                override fun logCat(tag: String, msg: String) {
                    //收到库日志
                    LogUtils.i(tag, msg)
                }

                override fun result(talvadex: TalvaDex?) {
                    passportData = talvadex?.let { talvadex ->
                        TalvaDexData().also {
                            it.nameOfHolder = talvadex.nameOfHolder
                            it.primaryIdentifier = talvadex.primaryIdentifier
                            it.secondaryIdentifier = talvadex.secondaryIdentifier
                            it.gender = talvadex.gender
                            it.dateOfBirth = talvadex.dateOfBirth
                            it.nationality = talvadex.nationality
                            it.dateOfExpiry = talvadex.dateOfExpiry
                            it.documentNumber = talvadex.documentNumber
                            it.headBitmap = talvadex.headBitmap
                            it.mrz = talvadex.mrz
                            it.personNumber = talvadex.personNumber
                            it.idNumber = talvadex.idNumber
                            it.image = talvadex.image
                        }
                    }
                    if (passportData != null && !TextUtils.isEmpty(passportData?.documentNumber)) {
                        passportData?.duration =
                            (SystemClock.elapsedRealtime() - startTime2)
                        sendStatus(
                            StatusCode.READCARD_SUCCESS.code,
                            StatusCode.READCARD_SUCCESS.msg
                        )
                        handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_IMG)
                    } else {
                        sendStatus(
                            StatusCode.READCARD_FAILE.code,
                            StatusCode.READCARD_FAILE.msg
                        )
                    }
                }
            }
        )
    }

    fun readPassportWithSession(listener: TalvadexReader.ApduTransceiver) {
        try {
            passportData = null
            startTime = SystemClock.elapsedRealtime()
            startTime2 = SystemClock.elapsedRealtime()

            val map = HashMap<String, Any?>()
            map["type"] = MsgTypeEnums.startTalvadex.typeName
            map["documentNumberStr"] = documentNumber
            map["dateOfBirthStr"] = dateOfBirth
            map["dateOfExpiryStr"] = dateOfExpiry
            map["canNumberStr"] = canNumber
            map["isPassportPhoto"] = Constant.isPassportPhoto
            map["decodePhotoType"] = 2    //解码类型
            map["token"] = SpManager.token

            val sdkCodeByteArray = ReaderRequestBuilder.getDeviceTypeCode()
            if (sdkCodeByteArray != null) {
                map["sdkCode"] = sdkCodeByteArray
            }

            //发送
            val service = SocketManager
            val msg = try {
                JsonUtils.gson.toJson(map)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "" + e.message)
                ""
            }
            service.sendMessage(msg)

            // 循环处理服务端消息，直到结束、停止或超时 12 秒
            var finished = false
            while (true) {
                val received = SocketManager.readByBufferedReader()
                if (received.isNotEmpty()) {
                    try {
                        val push = try {
                            JsonUtils.gson.fromJson(received, SDKMsgBean::class.java)
                        } catch (e: Exception) {
                            LogUtils.e("JsonUtils", "" + e.message)
                            null
                        }
                        if (push != null) {
                            if (!TextUtils.isEmpty(push.msg)
                                && (isTokenExpired(push.msg) || isBusy(push.msg) || isOutTime(push.msg))) {
                                LogUtils.e(tag, "" + push.msg)
                                break
                            }
                            if (!TextUtils.isEmpty(push.code) && push.code != "00") {
                                LogUtils.e(tag, "" + push.msg)
                                break
                            }
                            when (push.type) {
                                MsgTypeEnums.sendApdu.typeName -> {
                                    val response = CardReader.CardReaderDefaults.transceive(listener, push.data)
                                    if (response != null) {
                                        map.clear()
                                        map["type"] = MsgTypeEnums.apduResponse.typeName
                                        map["uid"] = push.uid
                                        map["data"] = response
                                        map["token"] = SpManager.token
                                        val sdkCode = ReaderRequestBuilder.getDeviceTypeCode()
                                        if (sdkCode != null) {
                                            map["sdkCode"] = sdkCode
                                        }
                                        val json = try {
                                            JsonUtils.gson.toJson(map)
                                        } catch (e: Exception) {
                                            LogUtils.e("JsonUtils", "" + e.message)
                                            ""
                                        }
                                        SocketManager.sendMessage(json)
                                    }
                                }
                                MsgTypeEnums.talvaDexKeySeed.typeName -> {
                                }
                                MsgTypeEnums.startTalvaDexImage2.typeName -> {
                                    val elapsedStart = SystemClock.elapsedRealtime()
                                    val dataList = ArrayList<ByteArray>()
                                    try {
                                        push.dataMulti?.let { commands ->
                                            for (command in commands) {
                                                if (command.isNotEmpty()) {
                                                    val response = CardReader.CardReaderDefaults.transceive(listener, command)
                                                    if (response != null) {
                                                        dataList.add(response)
                                                    }
                                                }
                                            }
                                        }
                                    } catch (e: Exception) {
                                        LogUtils.e(tag, "" + e.message)
                                    } finally {
                                        LogUtils.e(tag, "" + (SystemClock.elapsedRealtime() - elapsedStart) + "")
                                        map.clear()
                                        map["type"] = MsgTypeEnums.apduResponseMulti.typeName
                                        map["uid"] = push.uid
                                        map["dataMulti"] = dataList
                                        map["token"] = SpManager.token
                                        val sdkCode = ReaderRequestBuilder.getDeviceTypeCode()
                                        if (sdkCode != null) {
                                            map["sdkCode"] = sdkCode
                                        }
                                        val json = try {
                                            JsonUtils.gson.toJson(map)
                                        } catch (e: Exception) {
                                            LogUtils.e("JsonUtils", "" + e.message)
                                            ""
                                        }
                                        SocketManager.sendMessage(json)
                                    }
                                }
                                MsgTypeEnums.startTalvaDexImage.typeName -> {
                                    val elapsedStart = SystemClock.elapsedRealtime()
                                    var resultData = ByteArray(0)
                                    try {
                                        // 用服务端下发的密钥种子建立安全通道，分块读取人像数据
                                        val keySeed = push.data
                                        val encKey = Util.deriveKey(keySeed, Util.ENC_MODE)
                                        val macKey = Util.deriveKey(keySeed, Util.MAC_MODE)
                                        val wrapper = DESedeSecureMessagingWrapper(encKey, macKey, 65536, false, push.ssc)
                                        val selectCommand = wrapper.wrap(CommandAPDU(BytesUtils.hexStringToBytes("")))
                                        val selectResponse = wrapper.unwrap(ResponseAPDU(CardReader.CardReaderDefaults.transceive(listener, selectCommand.bytes)))
                                        if (selectResponse.sw == 0x9000) {
                                            val outputStream = ByteArrayOutputStream()
                                            val headerCommand = wrapper.wrap(CommandAPDU(BytesUtils.hexStringToBytes("")))
                                            val headerResponse = wrapper.unwrap(ResponseAPDU(CardReader.CardReaderDefaults.transceive(listener, headerCommand.bytes)))
                                            var blockSize = 223
                                            var readLength = 0
                                            if (headerResponse.sw == 0x9000
                                                && headerResponse.data[0] == 117.toByte()
                                                && headerResponse.data.size == 8) {
                                                outputStream.write(headerResponse.data)
                                                val totalLength = BytesUtils.hexToDec(
                                                    BytesUtils.bytesToHexString(headerResponse.data.copyOfRange(2, 4))
                                                ) - 4
                                                val readCommand = byteArrayOf(0, 0xB0.toByte(), 0, 8, 0xDF.toByte())
                                                var offset = 8
                                                while (true) {
                                                    if (readLength > 0) {
                                                        offset += blockSize
                                                    }
                                                    readCommand[2] = (offset shr 8 and 0xff).toByte()
                                                    readCommand[3] = (offset and 0xff).toByte()
                                                    var length = totalLength - readLength
                                                    if (length > blockSize) {
                                                        length = blockSize
                                                    }
                                                    readCommand[4] = length.toByte()
                                                    readLength += length
                                                    val readCommandApdu = wrapper.wrap(CommandAPDU(readCommand))
                                                    val readResponse: ResponseAPDU? =
                                                        wrapper.unwrap(ResponseAPDU(CardReader.CardReaderDefaults.transceive(listener, readCommandApdu.bytes)))
                                                    if (readResponse != null && readResponse.sw == 0x9000) {
                                                        outputStream.write(readResponse.data)
                                                    }
                                                    if (totalLength <= readLength || readResponse == null) {
                                                        break
                                                    }
                                                    if (readResponse.sw != 0x9000) {
                                                        break
                                                    }
                                                    blockSize = length
                                                }
                                            }
                                            resultData = outputStream.toByteArray()
                                        }
                                    } catch (e: Exception) {
                                        val errorMsg = "" + e.message
                                        LogUtils.e(tag, errorMsg)
                                    } finally {
                                        val costMsg = "" + (SystemClock.elapsedRealtime() - elapsedStart) +
                                                "ms, resultDataSize = " + resultData.size
                                        map.clear()
                                        map["type"] = MsgTypeEnums.apduResponse.typeName
                                        map["uid"] = push.uid
                                        map["data"] = resultData
                                        map["token"] = SpManager.token
                                        val sdkCode = ReaderRequestBuilder.getDeviceTypeCode()
                                        if (sdkCode != null) {
                                            map["sdkCode"] = sdkCode
                                        }
                                        val json = try {
                                            JsonUtils.gson.toJson(map)
                                        } catch (e: Exception) {
                                            LogUtils.e("JsonUtils", "" + e.message)
                                            ""
                                        }
                                        SocketManager.sendMessage(json)
                                    }
                                }
                                MsgTypeEnums.resultOk.typeName -> {
                                    finished = true
                                    passportData = try {
                                        JsonUtils.gson.fromJson(push.msg, TalvaDexData::class.java)
                                    } catch (e: Exception) {
                                        LogUtils.e("JsonUtils", "" + e.message)
                                        null
                                    }
                                }
                                MsgTypeEnums.resultFail.typeName -> {
                                    finished = true
                                    passportData = null
                                }
                            }
                        }
                    } catch (e: Exception) {
                        finished = true
                        LogUtils.e(tag, "" + e.message)
                    }
                }
                if (finished || stopped || SystemClock.elapsedRealtime() - startTime >= 12000) {
                    break
                }
            }

            if (passportData != null && !TextUtils.isEmpty(passportData?.documentNumber)) {
                passportData?.duration = SystemClock.elapsedRealtime() - startTime2
                sendStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_IMG)
                return
            }
            sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
        } catch (e: java.lang.Exception) {
            LogUtils.e(tag, "" + e.message)
            sendStatus(StatusCode.READCARD_FAILE.code, "" + e.message)
        }
    }

    override fun transceiveApdu(byteArray: ByteArray, readCardListener: ReadCardListener, socketMessage: Intent?) {
        this.readCardListener = readCardListener
        RxLifeScope().launch({
            readCardListener.onAPDUFindCardSuccess(transceive(byteArray))
        }, {
            sendStatus(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + it.message)
            sendStatus(StatusCode.READCARD_FAILE.code, "" + it.message)
        })
    }

    override fun transceiveApduAsync(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        socketMessage: Intent?
    ) {
        this.readCardListener = readCardListener
        RxLifeScope().launch({
            handleCardDetected(byteArray)
        }, {
            sendStatus(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + it.message)
            sendStatus(StatusCode.READCARD_FAILE.code, "" + it.message)
        })
    }

    override fun transmitApdu(byteArray: ByteArray, readCardListener: ReadCardListener, socketMessage: Intent?) {
        this.readCardListener = readCardListener
        RxLifeScope().launch({
            transceive(byteArray)
        }, {
            sendStatus(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + it.message)
            sendStatus(StatusCode.READCARD_FAILE.code, "" + it.message)
        })
    }

    override fun authenticateM1Key(keyArray: ByteArray): Boolean {
        try {
            if (!Constant.OPEN_USB && !Constant.OPEN_SERIALPORT) {
                sendStatus(StatusCode.M1_PSW_FAIL.code, StatusCode.USB_NOINTERFACE_CODE.msg)
                return false
            }

            if (Constant.isNeedMoveCard) {
                sendMoveCommand(false)
            }


            val samRet = ApduCodec.CMD_POLL_CARD.sendAndReadSAM(64, 100)
            LogUtils.i("${BytesUtils.bytesToHexString(samRet)}")
            if (samRet[9] != 0x90.toByte() || samRet[10].toInt().and(0xFF) != 4) {
                sendStatus(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                sendStatus(StatusCode.M1_PSW_FAIL.code, StatusCode.M1_PSW_FAIL.msg)
                sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.FIND_CARD_FAIL.msg)
                return false
            }

            //寻卡成功
            sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)

            val oldLbcSamRet =
                ApduCodec.encode(ByteArray(0) + keyArray).sendAndReadSAM(64, 200)
            LogUtils.e("${BytesUtils.bytesToHexString(oldLbcSamRet)}")
            if (oldLbcSamRet.size >= 10 && oldLbcSamRet[9] == 0x90.toByte()) return true

            sendStatus(StatusCode.M1_PSW_FAIL.code, StatusCode.M1_PSW_FAIL.msg)
            sendStatus(StatusCode.READCARD_FAILE.code, "")
            return false
        } catch (e: Exception) {
            sendStatus(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + e.message)
            sendStatus(StatusCode.READCARD_FAILE.code, "")
            return false
        } finally {
            if (Constant.isNeedMoveCard) {
                sendMoveCommand(Constant.isNeedMoveCard)
            }
        }
    }

    override fun onReadSuccess() {
        if (Constant.OPEN_VOICE) {
            //播放声音
            ApduCodec.CMD_BEEP.sendAndReadSAM(64, 50)
        }

    }

    override fun sendAPDUWithReturn(apdu: ByteArray, outTime: Int): ByteArray? {
        return if (Constant.OPEN_USB) {
            SamUsbDevice.init.sendAPDUWithReturn(apdu, outTime)
        } else if (Constant.OPEN_SERIALPORT) {
            SamSerialDevice.init.transmitApdu(apdu, outTime)
        } else null
    }

    override fun readCardStop() {
        readCardListener = null
        stopped = true
        handler.removeCallbacksAndMessages(null)
    }

    override fun readCardReleaseDestory() {
        //解除usb
        Constant.OPEN_USB = false
        Constant.OPEN_SERIALPORT = false
        SamUsbDevice.init.close()
        val serialDevice = SamSerialDevice.init
        try {
            serialDevice.port.closePort()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun transceive(data: ByteArray): ByteArray {
        return if (Constant.OPEN_USB) {
            SamUsbDevice.init.sendAPDUWithReturn(data) ?: byteArrayOf()
        } else if (Constant.OPEN_SERIALPORT) {
            SamSerialDevice.init.transmitApdu(data, 1000) ?: byteArrayOf()
        } else byteArrayOf()
    }

    fun ByteArray.sendAndReadSAM(waitingTime: Int,
                                 minLength: Int, sendDelay: Long = 0): ByteArray {
        return if (Constant.OPEN_USB) {
            SamUsbDevice.init.sendAndReadSAM(this, waitingTime, minLength, sendDelay)
        } else if (Constant.OPEN_SERIALPORT) {
            SamSerialDevice.init.transceive(this, waitingTime, minLength, sendDelay)
        } else byteArrayOf()
    }

    // 查询 SAM 的卡片状态，返回状态码与数据
    fun exchangeSamPacket(): Pair<Int, ByteArray> {
        try {

            val writeRet = if (Constant.OPEN_USB) {
                SamUsbDevice.init.write(ApduCodec.CMD_POLL_CARD, ApduCodec.CMD_POLL_CARD.size)
            } else {
                SamSerialDevice.init.writeData(ApduCodec.CMD_POLL_CARD, ApduCodec.CMD_POLL_CARD.size)
            }

            if (writeRet < 0) return Pair(0, ByteArray(0))
            var ret: ByteArray
            var retryCount = 0
            do {

                ret = if (Constant.OPEN_USB) {
                    SamUsbDevice.init.readSAM(64, 500)
                } else {
                    SamSerialDevice.init.readSamData(64, 500)
                }
                retryCount++
            } while (!ApduCodec.hasSamHeader(ret) && retryCount < 3)
            LogUtils.i("${BytesUtils.bytesToHexString(ret)}")
            if (!ApduCodec.isValidFrame(ret) || ret[9] != 0x90.toByte()) return Pair(0, ByteArray(0))

            val b = ret[10].toInt().and(0xFF)
            var status = b
            if ((b == 1 || b == 2) && samAuthEnabled) {
                // 检查 SAM 认证状态
                val authResult = sendAPDUWithReturn(ApduCodec.CMD_CHECK_SAM_AUTH, 200) ?: ByteArray(2)
                if (authResult[0] == 0x90.toByte() && authResult[1] == 0.toByte())
                    status = 200
            }
            val retData = ret.copyOfRange(10, ret.size - 1)
            return Pair(status, retData)
        } catch (e: Exception) {
            LogUtils.e("${e.message}")
        }
        return Pair(0, ByteArray(0))
    }

    fun handleCardDetected(samResponse: ByteArray) {
        this.icCardType = -1
        sendStatus(StatusCode.READCARD_START.code, "")
        startTime2 = SystemClock.elapsedRealtime()
        if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB)) {
            val cmdSB = BytesUtils.hexStringToBytes("")
            val sendSBcardData = sendAPDUWithReturn(cmdSB, 200)
            val success =
                SocialSecurityCardReader.isSuccessResponse(sendSBcardData)
            if (success) {
                try {
                    // 社保卡
                    val cardNumberStart = samResponse[1].toInt() and 0xFF
                    val cardNumberEnd = (samResponse[cardNumberStart - 1].toInt() and 0xFF) + cardNumberStart
                    val internalCardNoData =
                        BytesUtils.bytesToHexString(samResponse.copyOfRange(cardNumberStart, cardNumberEnd))
                    this.icCardType = StatusCode.CARD_SB.code
                    sendStatus(
                        StatusCode.READCARD_SUCCESS.code,
                        StatusCode.READCARD_SUCCESS.msg
                    )
                    handler.post {
                        readCardListener?.onReadICCardSuccess(
                            internalCardNoData,
                            this.icCardType
                        )
                    }
                    onReadSuccess()
                } catch (e: java.lang.Exception) {
                    sendStatus(
                        StatusCode.READCARD_FAILE.code,
                        StatusCode.READCARD_FAILE.msg
                    )
                }
                return
            }
        }

        if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT)) {
            if (this.icCardType == -1) {
                val cardNumberCmd = byteArrayOf(
                    0x00.toByte(),
                    0xB0.toByte(),
                    0x85.toByte(),
                    0x00.toByte(),
                    0x00.toByte()
                )
                val responseData = sendAPDUWithReturn(cardNumberCmd, 200)

                // 只有在返回了正确的数据时才认为它属于当前某种类型的卡
                if (responseData != null && responseData.size > 16) {
                    val internalCardNoData =
                        BytesUtils.bytesToHexString(
                            responseData.copyOfRange(
                                8,
                                16
                            )
                        )

                    val isLCTStudentCard =
                        internalCardNoData.subSequence(4, 8).toString()
                    this.icCardType =
                        if (isLCTStudentCard == "6604") StatusCode.CARD_LCT_STUDENT.code else if (isLCTStudentCard == "6605") StatusCode.CARD_LCT_OLD.code else if (isLCTStudentCard.startsWith(
                                "66"
                            )
                        ) StatusCode.CARD_LCT_NORMAL.code else this.icCardType

                    if (this.icCardType != -1) {
                        if (!TextUtils.isEmpty(internalCardNoData)) {
                            sendStatus(
                                StatusCode.READCARD_SUCCESS.code,
                                "其他类型卡类型，解码完成"
                            )
                            onReadSuccess()
                            handler.post {
                                readCardListener?.onReadICCardSuccess(
                                    internalCardNoData,
                                    this.icCardType
                                )
                            }
                            return
                        }
                    }
                }
            }
        }
        if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_BANK)&&this.icCardType == -1) {
            // 银行卡
            val success = pbocUtil.pbocAppSelect()
            if (success >= 0) {
                this.icCardType = StatusCode.CARD_BANK.code
                val appdata =
                    pbocUtil.pbocCertificateNum()
                val noCertData = appdata.isEmpty()
                appdata["transDetail"] = pbocUtil.pbocGetTransDetail()
                var json = ""
                try {
                    json = JsonUtils.gson.toJson(appdata)
                } catch (e: java.lang.Exception) {
                    LogUtils.e("JsonUtils", "" + e.message)
                }
                if (noCertData) {
                    sendStatus(
                        StatusCode.READCARD_FAILE.code,
                        StatusCode.READCARD_FAILE.msg
                    )
                    return
                }
                sendStatus(
                    StatusCode.READCARD_SUCCESS.code,
                    StatusCode.READCARD_SUCCESS.msg
                )
                onReadSuccess()
                val finalJson = json
                handler.post {
                    readCardListener?.onReadICCardSuccess(
                        finalJson,
                        this.icCardType
                    )
                }
                return
            }
        }
        onReadSuccess()
        handler.post {
            readCardListener?.onAPDUFindCardSuccess(samResponse)
        }
    }
}
