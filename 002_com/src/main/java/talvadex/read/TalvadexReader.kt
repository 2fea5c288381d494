/*
 * Reads an electronic passport over NFC, with a remote server doing the decoding. When the socket
 * connects, onSocketOK logs in if no token is cached and then calls startReading. In
 * readPassport, the reader is sent the document number, birth date and expiry date with check
 * digits, returns data groups, and these are posted to the server. In runPassportSession, the raw
 * fields and CAN go to the server, which then drives the card through relayed APDUs until it sends
 * a result. Both share passportData, startTime and a reused request map, stop after 12 s, and post
 * status and results to the main thread through mainHandler.
 */
package talvadex.read

import android.content.Context
import android.content.Intent
import android.nfc.Tag
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import app.card.CardReader
import app.card.reader2.CardReader as ParamEncoder
import app.idcard.socket.ReaderRequestBuilder
import app.idcard.socket.SocketManager
import com.vallerex.bean.TalvaDexData
import com.vallerex.bean.SDKMsgBean
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.MsgTypeEnums
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.crypto.SecretKey
import kotlin.experimental.xor
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.smartcards.ResponseAPDU
import org.jmrtd.Util
import org.jmrtd.protocol.DESedeSecureMessagingWrapper

// ==================== 核心业务类：TalvadexReader ====================
open class TalvadexReader : SocketDataListener, CardReader {

    open val logTag = "TalvadexReadCardParent"

    // 结果监听器 ------------------------------------------------------------------
    var readCardListener: ReadCardListener? = null
    // 护照结果对象 ----------------------------------------------------------------
    var passportData: TalvaDexData? = null
    
    var retryCount = 0

    // 线程池 ---------------------------------------------------------------------
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    // 异步任务 -------------------------------------------------------------------
    @Volatile
    var readTask: Future<*>? = null
    
    // 停止标志 -------------------------------------------------------------------
    @Volatile
    var stopRequested = true

    // 护照相关信息 ----------------------------------------------------------------
    var documentNumber = ""  // 证件号码 --------
    /**
     * readPassport follows documentNumber, dateOfBirth and dateOfExpiry each with its ParamEncoder
     * check digit. runPassportSession sends them unchanged, together with canNumber.
     */
    var dateOfBirth = ""     // 出生日期 --------
    var dateOfExpiry = ""    // 到期日期 --------
    var canNumber = ""       // 卡访问码 (CAN) --------

    /**
     * Reset at the start of each read. Both the 12000 ms loop limit and the duration reported in
     * passportData are measured from it.
     */
    var startTime = SystemClock.elapsedRealtime()

    /** Random id of the current read session. */
    var sessionId = ""

    /**
     * Runs on the main looper, so listener callbacks always arrive on the UI thread whichever
     * thread posted them. Returning false lets Handler.handleMessage see the message as well.
     */
    val mainHandler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        when (msg.what) {
            MSG_SUCCESS -> {
                // passportData is read when the message is handled, not when it is sent. If it is
                // null by then, onReadPassportSuccess is not called.
                passportData?.let { readCardListener?.onReadPassportSuccess(it) }
            }

            // Either code closes the socket from the main thread when it is received.
            MSG_SOCKET_CLOSED, MSG_SOCKET_CLOSED_2 -> {
                LogUtils.i(logTag, "读卡关闭")
                SocketManager.closeSocket()
            }

            MSG_STATUS -> {
                val code = msg.data.getInt("code")
                val str = msg.data.getString("str")
                // The non-null assertion holds for messages built by reportStatus, which always
                // puts a "str" entry.
                readCardListener?.onReadCardState(code, str!!)
            }
        }
        return@Callback false
    })

    /**
     * Safe to call from the worker thread. The code and text travel in a Bundle and are delivered
     * to onReadCardState in FIFO order with the other posted messages.
     */
    fun reportStatus(msgCode: Int, string: String) {
        LogUtils.i(logTag, "------------状态信息：" + string)
        val message = Message.obtain()
        message.what = MSG_STATUS
        val data = Bundle()
        data.putInt("code", msgCode)
        data.putString("str", string)
        message.data = data
        mainHandler.sendMessage(message)
    }

    /**
     * 回调客户端连接成功
     */
    override fun onSocketOK() {
        // 第一次启动，必须要登录，成功后，才能后续使用
        val needLogIn = SpManager.token.isEmpty()

        //需要登录
        val connected: Pair<Boolean, String> =
            if (needLogIn) {
                SocketManager.sendMessage(ReaderRequestBuilder.buildLoginJson(SpManager.deviceId))
                SocketManager.login()
            } else {
                Pair(true, "")
            }
        // On failure the socket is closed, the error text is appended to the status, stopRequested
        // is set, and startReading is never reached.
        if (connected.first) {
            val startTime = SystemClock.elapsedRealtime()
        } else {
            SocketManager.closeSocket()
            reportStatus(StatusCode.READCARD_FAILE.code, "读卡失败，${connected.second}")
            stopRequested = true
            return
        }

        startReading()
    }

    /**
     * The base version throws NullPointerException. onSocketOK starts the reader's session through
     * startReading, which the readers override.
     */
    open fun beginReadSession() {
        throw NullPointerException()
    }

    /**
     * 客户端连接异常处理
     */
    override fun onSocketError(type: Int) {
        reportStatus(StatusCode.READCARD_FAILE.code, "socket异常")
    }

    /**
     * 客户端连接写入异常
     */
    override fun onSocketWriteError() {
        reportStatus(StatusCode.READCARD_FAILE.code, "socket写入异常")
    }

    /**
     * 客户端连接读取异常
     */
    override fun onSocketReadError() {
        reportStatus(StatusCode.READCARD_FAILE.code, "socket读取异常")
    }

    /**
     * Returns an empty string instead of throwing, so a serialisation failure still sends a
     * message with no content.
     */
    private fun toJson(bean: Any): String {
        return try {
            JsonUtils.gson.toJson(bean)
        } catch (e: Exception) {
            LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
            ""
        }
    }

    /**
     * Returns null on malformed JSON. The read loops turn that null into a skipped iteration
     * through ?: continue.
     */
    private fun <T> fromJson(json: String, clazz: Class<T>): T? {
        return try {
            JsonUtils.gson.fromJson(json, clazz)
        } catch (e: Exception) {
            LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
            null
        }
    }

    /**
     * The reader runs the first exchange locally and returns DG1, DG11 and optionally DG2. Those
     * are posted to the server, and then the server's APDU requests are answered until a result or
     * 12 s passes. Any exception not caught in an inner block ends up in the outer catch as a
     * "解码异常" status.
     */
    fun readPassport(listener: ApduTransceiver) {
        passportData = null
        startTime = SystemClock.elapsedRealtime()
        try {
            // Layout: number + digit + birth date + digit + expiry date + digit, each digit from
            // ParamEncoder.checkDigit. The ASCII bytes are hex-encoded and appended to a fixed
            // command prefix.
            val info = documentNumber + ParamEncoder.initApdu.checkDigit(documentNumber) +
                dateOfBirth + ParamEncoder.initApdu.checkDigit(dateOfBirth) +
                dateOfExpiry + ParamEncoder.initApdu.checkDigit(dateOfExpiry)
            val icc = listener.transceive(
                BytesUtils.hexStringToBytes(
                    "AA1930${
                        BytesUtils.bytesToHexString(
                            info.toByteArray()
                        )
                    }"
                ), 500
            )

            val bacSuccess = BytesUtils.bytesToHexString(icc)

            // Only the exact fixed reply, compared case-insensitively, continues. Anything else
            // closes the socket and reports READCARD_FAILE before any data group is requested.
            if (bacSuccess.uppercase() != "AA01FE") {
                SocketManager.closeSocket()
                reportStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                return
            }
            passportData = null

            val DG1File_ = try {
                // A null reply becomes an empty array. The checksum check at the next step then
                // indexes position -1 and throws, and the catch turns that into a null DG1.
                val DG1File = listener.transceive(BytesUtils.hexStringToBytes("aa023101"), 200) ?: byteArrayOf()

                var checksum = 0.toByte()
                // 异或校验
                for (i in 0 until DG1File.size - 1) {
                    checksum = checksum.xor(DG1File[i])
                }
                if (checksum != DG1File[DG1File.size - 1]) {
                    reportStatus(StatusCode.READCARD_FAILE.code, "${StatusCode.READCARD_FAILE.msg}DG1和校验失败")
                    // This return leaves readPassport entirely, so a bad DG1 checksum stops the
                    // read with a status and no server request.
                    return
                }

                // Drops the first 4 bytes and the trailing checksum byte. A 10-byte reply keeps
                // indices 4 to 8, which is 5 bytes.
                DG1File.copyOfRange(4, DG1File.size - 1)
            } catch (e: Exception) {
                passportData = null
                null
            }

            // DG11 is only requested when DG1 succeeded. A bad checksum or an exception yields
            // null instead of failing the read, so DG11 is optional.
            val DG11File = try {
                if (DG1File_ == null) {
                    null
                } else {
                    val DG11File = listener.transceive(BytesUtils.hexStringToBytes("aa02310B"), 200) ?: byteArrayOf()

                    var checksum = 0.toByte()
                    // 异或校验
                    for (i in 0 until DG11File.size - 1) {
                        checksum = checksum.xor(DG11File[i])
                    }
                    if (checksum != DG11File[DG11File.size - 1]) {
                        null
                    } else {
                        DG11File.copyOfRange(4, DG11File.size - 1)
                    }
                }
            } catch (e: Exception) {
                null
            }

            val DG2File =
                try {
                    // DG2 depends on Constant.isPassportPhoto and a valid DG1, and gets a 10 s
                    // timeout. It has no checksum check. A reply shorter than 5 bytes makes
                    // copyOfRange throw, which is logged and yields null.
                    if (Constant.isPassportPhoto && DG1File_ != null) {
                        val DG2File_ = listener.transceive(BytesUtils.hexStringToBytes("aa023102"), 10000) ?: byteArrayOf()
                        DG2File_.copyOfRange(4, DG2File_.size - 1)
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    LogUtils.e(logTag, "DG2File ERROR---> " + e.message)
                    null
                }

            // Missing groups are sent as empty arrays, so the dg1, dg11 and dg2 keys are always
            // present. sdkCode is added only when the device type code is non-null.
            val result = HashMap<String, Any>()
            result["type"] = MsgTypeEnums.startTalvadexDG.typeName
            result["dg1"] = DG1File_ ?: byteArrayOf()
            result["dg11"] = DG11File ?: byteArrayOf()
            result["dg2"] = DG2File ?: byteArrayOf()
            result["token"] = SpManager.token
            val available = ReaderRequestBuilder.getDeviceTypeCode()
            if (available != null) {
                result["sdkCode"] = available
            }

            val data = toJson(result)

            // The message is newline-terminated here, unlike the sends in runPassportSession.
            SocketManager.sendMessage(data + "\n")

            // This loop does not check stopRequested. It ends on a result, an error message, an
            // exception, or the 12000 ms limit, which is tested only after readMessage returns.
            do {
                val clientBack = SocketManager.readByBufferedReader()

                try {
                    // Inside a do-while, continue jumps to the time check, so unparseable replies
                    // are skipped until the deadline.
                    val bean = fromJson(clientBack, SDKMsgBean::class.java) ?: continue

                    val msg = bean.msg
                    // A token-expired, busy or timeout message, or a code other than "00", ends
                    // the loop with passportData still null. That reports "解码失败".
                    if (!TextUtils.isEmpty(msg) && (isTokenExpired(msg) || isBusy(msg) || isOutTime(msg))) {
                        LogUtils.e(logTag, "护照解码异常: ---> " + bean.msg)
                        break
                    }
                    if (!TextUtils.isEmpty(bean.code) && bean.code != "00") {
                        LogUtils.e(logTag, "护照解码异常: ---> " + bean.msg)
                        break
                    }

                    if (bean.type == MsgTypeEnums.sendApdu.typeName) {
                        // Forwards the server's command bytes to the card. A null card response
                        // sends nothing back. A throwing transceive is caught below and ends the
                        // loop.
                        val response = CardReader.CardReaderDefaults.transceive(listener, bean.data)
                        if (response != null) {
                            // The map is reused, so clear drops the dg fields. The reply then
                            // carries only the type, the echoed uid, the response, the token and
                            // an optional sdkCode.
                            result.clear()
                            result["type"] = MsgTypeEnums.apduResponse.typeName
                            result["uid"] = bean.uid
                            result["data"] = response
                            result["token"] = SpManager.token
                            val code1 = ReaderRequestBuilder.getDeviceTypeCode()
                            if (code1 != null) {
                                result["sdkCode"] = code1
                            }
                            val message: String = toJson(result)
                            SocketManager.sendMessage("$message\n")
                        }
                    } else if (bean.type == MsgTypeEnums.resultOk.typeName) {
                        // fromJson returns null on bad JSON, so a malformed resultOk payload is
                        // also reported as "解码失败".
                        passportData = fromJson(bean.msg, TalvaDexData::class.java)
                        break
                    } else if (bean.type == MsgTypeEnums.resultFail.typeName) {
                        passportData = null
                        break
                    }
                } catch (e: Exception) {
                    break
                }

            } while (SystemClock.elapsedRealtime() - startTime < 12000)

            // Null here covers timeout, resultFail, server error codes and parse failures alike.
            if (passportData == null) {
                reportStatus(StatusCode.READCARD_FAILE.code, "解码失败")
                return
            }
            passportData?.duration = SystemClock.elapsedRealtime() - startTime
            onReadSuccess()

        } catch (e: Exception) {
            LogUtils.e(logTag, "解码异常:1 ---> " + e.message)
            reportStatus(StatusCode.READCARD_FAILE.code, "解码异常，${e.message}")
        }
    }

    /**
     * 把护照信息交给服务端解码，并按服务端下发的指令与卡片交互
     */
    fun runPassportSession(listener: ApduTransceiver) {
        // Unlike readPassport, all card access after the first request is driven by the server. It
        // sends either single APDUs, a batch, or a key seed for a local DG2 read, and each is
        // answered with the matching response type and the request's uid.
        passportData = null
        startTime = SystemClock.elapsedRealtime()
        try {
            val result = HashMap<String, Any>()
            result["type"] = MsgTypeEnums.startTalvadex.typeName
            result["documentNumberStr"] = documentNumber
            result["dateOfBirthStr"] = dateOfBirth
            result["dateOfExpiryStr"] = dateOfExpiry
            result["canNumberStr"] = canNumber
            result["isPassportPhoto"] = Constant.isPassportPhoto //是否解码护照头像
            result["decodePhotoType"] = 2 // 照片解码类型
            result["token"] = SpManager.token
            val available = ReaderRequestBuilder.getDeviceTypeCode()
            if (available != null) {
                result["sdkCode"] = available
            }

            // Not newline-terminated, unlike readPassport's messages.
            SocketManager.sendMessage(toJson(result))
            do {
                val clientBack = SocketManager.readByBufferedReader()

                // An empty reply is skipped without parsing, but the loop condition is still
                // re-evaluated.
                if (clientBack.isNotEmpty()) {
                    try {
                        val bean = fromJson(clientBack, SDKMsgBean::class.java) ?: continue

                        val msg = bean.msg
                        if (!TextUtils.isEmpty(msg) && (isTokenExpired(msg) || isBusy(msg) || isOutTime(msg))) {
                            LogUtils.e(logTag, "护照解码异常: ---> " + bean.msg)
                            break
                        }
                        if (!TextUtils.isEmpty(bean.code) && bean.code != "00") {
                            LogUtils.e(logTag, "护照解码异常: ---> " + bean.msg)
                            break
                        }

                        if (bean.type == MsgTypeEnums.sendApdu.typeName) {
                            val response = CardReader.CardReaderDefaults.transceive(listener, bean.data)
                            if (response != null) {
                                result.clear()
                                result["type"] = MsgTypeEnums.apduResponse.typeName
                                result["uid"] = bean.uid
                                result["data"] = response
                                result["token"] = SpManager.token
                                val code1 = ReaderRequestBuilder.getDeviceTypeCode()
                                if (code1 != null) {
                                    result["sdkCode"] = code1
                                }
                                SocketManager.sendMessage(toJson(result))
                            }
                        } else if (bean.type == MsgTypeEnums.talvaDexKeySeed.typeName) {
                            // 无需处理
                        } else if (bean.type == MsgTypeEnums.startTalvaDexImage2.typeName) {

                            // 收到一批apdu帧后提交一批response
                            val imageStartTime = SystemClock.elapsedRealtime()
                            // Frames are sent in order. Empty frames and null responses are left
                            // out, so the reply list can be shorter than the request and its
                            // positions need not line up.
                            val apduArray = ArrayList<ByteArray>()
                            try {
                                val dataMulti = bean.dataMulti
                                if (dataMulti != null) {
                                    for (byteArray in dataMulti) {
                                        if (byteArray.isNotEmpty()) {
                                            val rapdu = CardReader.CardReaderDefaults.transceive(listener, byteArray)
                                            if (rapdu != null) {
                                                apduArray.add(rapdu)
                                            }
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                LogUtils.e(logTag, "startTalvaDexImage2 照片解码异常 ---> " + e.message)
                            } finally {
                                LogUtils.e(
                                    logTag,
                                    "=======读取护照照片耗时：" + (SystemClock.elapsedRealtime() - imageStartTime) + "ms}"
                                )
                                // The finally block guarantees exactly one apduResponseMulti per
                                // batch request, even when the batch failed.
                                result.clear()
                                result["type"] = MsgTypeEnums.apduResponseMulti.typeName
                                result["uid"] = bean.uid
                                result["dataMulti"] = apduArray
                                result["token"] = SpManager.token
                                val code1 = ReaderRequestBuilder.getDeviceTypeCode()
                                if (code1 != null) {
                                    result["sdkCode"] = code1
                                }
                                SocketManager.sendMessage(toJson(result))
                            }

                        } else if (bean.type == MsgTypeEnums.startTalvaDexImage.typeName) {

                            // 用服务端下发的密钥种子建立安全报文，在本地读取 EF.DG2 照片数据后回传
                            val imageStartTime = SystemClock.elapsedRealtime()
                            // Stays 0 and empty unless the whole select and read succeeds. The
                            // finally block then sends empty data.
                            var resultDataSize = 0
                            var resultData = byteArrayOf()
                            try {
                                val keySeed = bean.data
                                // JMRTD derives the encryption and MAC keys from the server's
                                // seed, and bean.ssc seeds the send sequence counter. The wrapper
                                // advances that counter on every wrap and unwrap, so every command
                                // must be wrapped and its reply unwrapped in turn through this one
                                // wrapper.
                                val encKey: SecretKey = Util.deriveKey(keySeed, Util.ENC_MODE)
                                val macKey: SecretKey = Util.deriveKey(keySeed, Util.MAC_MODE)
                                val wrapper = DESedeSecureMessagingWrapper(encKey, macKey, 65536, false, bean.ssc)
                                // 选择 EF.DG2
                                var mCommandAPDU: CommandAPDU =
                                    wrapper.wrap(CommandAPDU(BytesUtils.hexStringToBytes("00A4020C020102")))
                                var mResponseAPDU: ResponseAPDU = wrapper.unwrap(
                                    ResponseAPDU(CardReader.CardReaderDefaults.transceive(listener, mCommandAPDU.bytes))
                                )
                                // 0x9000 is the ISO 7816 success status word. Any other status
                                // skips the read and leaves resultData empty.
                                if (mResponseAPDU.sw == 0x9000) {
                                    val byteArrayOutputStream = ByteArrayOutputStream()
                                    // 先读前 8 字节，取出文件长度
                                    mCommandAPDU = wrapper.wrap(CommandAPDU(BytesUtils.hexStringToBytes("00B0000008")))
                                    mResponseAPDU = wrapper.unwrap(
                                        ResponseAPDU(CardReader.CardReaderDefaults.transceive(listener, mCommandAPDU.bytes))
                                    )
                                    var blockSize = 223
                                    var readLength = 0
                                    // The read continues only if the header read succeeds, returns
                                    // exactly 8 bytes, and its first byte is 117.
                                    if (mResponseAPDU.sw == 0x9000 &&
                                        mResponseAPDU.data[0] == 117.toByte() &&
                                        mResponseAPDU.data.size == 8
                                    ) {
                                        // The header bytes are written first, so the returned data
                                        // starts at file offset 0.
                                        byteArrayOutputStream.write(mResponseAPDU.data)
                                        // Takes the number BytesUtils.hexToDec gives for header
                                        // bytes 2 and 3 and subtracts 4. If that number is 256,
                                        // dataLength is 252 bytes still to read after the header.
                                        val dataLength = BytesUtils.hexToDec(
                                            BytesUtils.bytesToHexString(mResponseAPDU.data.copyOfRange(2, 4))
                                        ) - 4
                                        // A READ BINARY template. P1/P2 (indices 2 and 3) and the
                                        // length byte are overwritten on every pass.
                                        val readCommand = byteArrayOf(0, 0xB0.toByte(), 0, 8, 0xDF.toByte())
                                        var offset = 8
                                        // 按块读取剩余数据
                                        while (true) {
                                            // Moves the offset past the previous block. blockSize
                                            // always holds the last requested length, so it
                                            // advances by exactly the bytes asked for.
                                            if (readLength > 0) {
                                                offset += blockSize
                                            }
                                            // Splits the offset into high and low bytes. An offset
                                            // of 300 gives P1 = 1 and P2 = 44.
                                            readCommand[2] = (offset shr 8 and 0xff).toByte()
                                            readCommand[3] = (offset and 0xff).toByte()
                                            // Worked through with dataLength 252. Pass 1 reads 223
                                            // bytes at offset 8, with readLength 223. Pass 2 moves
                                            // to offset 231 and reads the remaining 29, with
                                            // readLength 252, then stops. The output totals 8 +
                                            // 223 + 29 = 260 bytes.
                                            var length = dataLength - readLength
                                            if (length > blockSize) {
                                                length = blockSize
                                            }
                                            readCommand[4] = length.toByte()
                                            readLength += length
                                            val blockCommand: CommandAPDU = wrapper.wrap(CommandAPDU(readCommand))
                                            val blockResponse: ResponseAPDU? = wrapper.unwrap(
                                                ResponseAPDU(
                                                    CardReader.CardReaderDefaults.transceive(listener, blockCommand.bytes)
                                                )
                                            )
                                            // A block is stored only on 0x9000. A failed or null
                                            // block stops the loop instead of being retried.
                                            if (blockResponse != null && blockResponse.sw == 0x9000) {
                                                byteArrayOutputStream.write(blockResponse.data)
                                            }
                                            if (dataLength <= readLength || blockResponse == null) {
                                                break
                                            }
                                            if (blockResponse.sw != 0x9000) {
                                                break
                                            }
                                            blockSize = length
                                        }
                                    }
                                    // Partial data from a loop that stopped early is still
                                    // returned. The server receives it as one apduResponse.
                                    resultData = byteArrayOutputStream.toByteArray()
                                    resultDataSize = resultData.size
                                }
                            } catch (e: Exception) {
                                val errorInfo = "=======读取护照照片异常：" + e.message
                                LogUtils.e(logTag, errorInfo)
                            } finally {
                                val costInfo = "=======读取护照照片耗时：" +
                                    (SystemClock.elapsedRealtime() - imageStartTime) +
                                    "ms, resultDataSize = " + resultDataSize
                                result.clear()
                                result["type"] = MsgTypeEnums.apduResponse.typeName
                                result["uid"] = bean.uid
                                // Carries the assembled DG2 bytes, not a card response. The
                                // finally block sends it even after an exception, possibly empty.
                                result["data"] = resultData
                                result["token"] = SpManager.token
                                val code1 = ReaderRequestBuilder.getDeviceTypeCode()
                                if (code1 != null) {
                                    result["sdkCode"] = code1
                                }
                                SocketManager.sendMessage(toJson(result))
                            }

                        } else if (bean.type == MsgTypeEnums.resultOk.typeName) {
                            passportData = fromJson(bean.msg, TalvaDexData::class.java)
                            break
                        } else if (bean.type == MsgTypeEnums.resultFail.typeName) {
                            passportData = null
                            break
                        }
                    } catch (e: Exception) {
                        LogUtils.e(logTag, "解码异常01: ---> " + e.message)
                        break
                    }
                }

            } while (!stopRequested && SystemClock.elapsedRealtime() - startTime < 12000)

            if (passportData == null) {
                reportStatus(StatusCode.READCARD_FAILE.code, "解码失败")
                return
            }
            passportData?.duration = SystemClock.elapsedRealtime() - startTime
            onReadSuccess()
        } catch (e: Exception) {
            LogUtils.e(logTag, "解码异常:1 ---> " + e.message)
            reportStatus(StatusCode.READCARD_FAILE.code, "解码异常，${e.message}")
        }
    }

    /**
     * The socket is closed before the callbacks. Because both messages go through the same
     * handler, the listener gets the success status before onReadPassportSuccess.
     */
    fun onReadSuccess() {
        SocketManager.closeSocket()
        reportStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
        mainHandler.sendEmptyMessage(MSG_SUCCESS)
    }

    /**
     * runPassportSession sees the flag at its next loop check. readPassport's loop does not test
     * it.
     */
    override fun readCardStop() {
        stopRequested = true
        SocketManager.closeSocket()
    }

    /**
     * Does nothing, so no executor shutdown or socket close happens here.
     */
    override fun readCardReleaseDestory() {

    }

    override fun init(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        // Delegates to CardReader.CardReaderDefaults. The port argument is not passed on.
        CardReader.CardReaderDefaults.init(context, appid, ip, initListener)
    }

    override fun initWithDevice(
        context: Context,
        appid: String,
        device: File,
        port: Int,
        ip: String,
        type: Int,
        initListener: InitListener
    ) {
        // port and type are not passed to CardReader.CardReaderDefaults.initWithDevice.
        CardReader.CardReaderDefaults.initWithDevice(context, appid, device, ip, initListener)
    }

    override fun readCardWithIntent(context: Context, intent: Intent, readCardListener: ReadCardListener) {
        // Like the overrides below that take a context, this hands the call straight to
        // CardReader.CardReaderDefaults.
        CardReader.CardReaderDefaults.readCardWithIntent(context, intent, readCardListener)

    }

    override fun readCardWithTag(
        context: Context,
        tag: Tag,
        readCardListener: ReadCardListener
    ) {
        CardReader.CardReaderDefaults.readCardWithTag(context, tag, readCardListener)

    }

    override fun startReading(context: Context, readCardListener: ReadCardListener) {
        CardReader.CardReaderDefaults.startReading(context, readCardListener)
    }

    /** Runs the passport session of a device reader once its keys are set; readers override it. */
    open fun startReading() {}

    override fun readPassportWithIntent(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        CardReader.CardReaderDefaults.readPassportWithIntent(
            context,
            intent,
            documentNumberStr,
            dateOfBirthStr,
            dateOfExpiryStr,
            readCardListener
        )
    }

    override fun readPassportWithTag(
        context: Context,
        tag: Tag,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        CardReader.CardReaderDefaults.readPassportWithTag(context, tag, documentNumberStr, dateOfBirthStr,dateOfExpiryStr, readCardListener)
    }

    override fun readCanWithIntent(
        context: Context,
        intent: Intent,
        canNumber: String,
        readCardListener: ReadCardListener
    ) {
        CardReader.CardReaderDefaults.readCanWithIntent(context, intent, canNumber, readCardListener)
    }

    override fun readCanWithTag(
        context: Context,
        tag: Tag,
        canNumber: String,
        readCardListener: ReadCardListener
    ) {
        CardReader.CardReaderDefaults.readCanWithTag(context, tag, canNumber, readCardListener)
    }

    override fun startAutoReading(
        context: Context,
        readCardListener: ReadCardListener
    ) {
        CardReader.CardReaderDefaults.startAutoReading(context, readCardListener)
    }

    /**
     * This override and the ones that follow have empty bodies, apart from fixed return values.
     */
    override fun closeDevice() {

    }

    override fun powerOn() {

    }

    override fun resetReader() {

    }

    override fun getBLEVoltage(callBack: (String) -> Unit) {

    }

    override fun changeBleName(
        name: String,
        callBack: (Boolean, String) -> Unit
    ) {

    }

    /**
     * Always false, whatever the socket state.
     */
    override fun isConnected(): Boolean {
        return false
    }

    override fun initDevice2() {

    }

    override fun closeOrOpenAutoFindCard(isClose: Boolean) {

    }

    override fun transceiveApdu(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {

    }

    override fun transceiveApduAsync(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {

    }

    override fun transmitApdu(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {

    }

    override fun checkFP(maxTemplateNum: Byte, timeoutMs: Long) {

    }

    /**
     * Always returns null without contacting the card.
     */
    override fun sendAPDUWithReturn(apdu: ByteArray, timeoutMs: Int): ByteArray? {
        return null
    }

    /**
     * The card link both read loops use. transceive sends one command and waits up to
     * readTimeoutMillis, returning the response or null. The timeouts used are 200, 500 and 10000
     * ms.
     */
    fun interface ApduTransceiver {
        fun transceive(command: ByteArray, readTimeoutMillis: Int): ByteArray?
    }

    /**
     * The what values mainHandler dispatches on. MSG_STATUS carries its code and text in the
     * message Bundle.
     */
    companion object {
        private const val MSG_SUCCESS = 1001
        private const val MSG_SOCKET_CLOSED = 1002
        private const val MSG_SOCKET_CLOSED_2 = 1003
        private const val MSG_STATUS = 1005
    }
}
