/*
 * Reads contactless cards and chooses a flow from the tag's technology list. NfcB tags start a
 * queued, server-assisted read: cancelPending submits a task that reads the card UID over
 * NfcTransceiver and opens a socket through SocketManager, and the overridden callbacks
 * onTokenValid, handleRepData, processDecodedBlock and onSectorRead then pass commands between
 * server and card until sector data is collected. IsoDep tags are offered in turn to the social
 * security, bank, CMCC SIM and LCT readers, as far as each scan type is enabled. Any other tag
 * reports its raw ID. Progress lives in inherited fields (readStatus, readingData, readStatus, dn,
 * uuid, sector buffers, pendingFuture), which the error listener and the retry path both change.
 */
package app.nfc.m1

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.os.SystemClock
import android.text.TextUtils
import app.card.ReadCardBase
import app.core.card.nfc.socialcard.CardReader
import app.nfc.socialcard.CardTypeReader
import app.nfc.socialcard.SocialSecurityCardReader
import app.idcard.socket.SocketManager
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
import com.vallerex.extentions.RxLifeScope
import com.vallerex.listener.InitListener
import com.vallerex.listener.NFCErrorListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.local.nfc.bank.PBOCUtil
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Acts both as the card reader and as the SocketDataListener that SocketManager.connect receives,
 * so socket replies come back into this same instance.
 */
class NfcCardReader : ReadCardBase(), SocketDataListener {

    /**
     * Creating any instance switches the global Constant.READCARD_TYPE to NFC.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.NFC
    }

    /**
     * Checks that an adapter exists and is enabled, then that a device ID exists. Any failure
     * reports ININ_FAILE and returns before anything is stored. On success the token is cleared
     * and SNH is built, e.g. appid "a1" and device "d9" give "a1&nfc&d9".
     */
    override fun init(context: Context, appid: String, ip: String, socketPort: Int, initListener: InitListener) {
        val adapter = NfcAdapter.getDefaultAdapter(context)
        val check: Pair<Boolean, String> =
            when {
                adapter == null -> Pair(false, "请确认设备是否支持NFC功能")
                !adapter.isEnabled -> Pair(false, "设备NFC功能未开启")
                else -> Pair(true, "")
            }
        if (!check.first) {
            initListener.onResponse(StatusCode.ININ_FAILE.code, check.second)
            return
        }
        val deviceid = DevicesUtils.getDeviceId(context)
        if (TextUtils.isEmpty(deviceid)) {
            initListener.onResponse(StatusCode.ININ_FAILE.code, "设备ID为空")
            return
        }
        // The server address is replaced only when both ip and port are given; otherwise the
        // earlier Constant and stored values stay.
        if (ip.isNotEmpty() && socketPort != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = socketPort
            SpManager.serviceIp = ip
            SpManager.servicePort = socketPort
        }
        SpManager.token = ""
        Constant.SNH = "${appid}&nfc&${deviceid}"
        SpManager.SNH = Constant.SNH
        SpManager.appid = appid
        SpManager.deviceId = deviceid
        initListener.onResponse(StatusCode.ININ_OK.code)
    }

    override fun readCardWithIntent(context: Context, intent: Intent, readCardListener: ReadCardListener) {
        super.readCardWithIntent(context, intent, readCardListener)
        // A missing tag extra ends the call with nothing sent to the listener.
        val tag: Tag? = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
        nfcTag = tag
        if (tag != null) {
            readCardWithTag(context, tag, readCardListener)
        }
    }

    override fun readCardWithTag(context: Context, tag: Tag, readCardListener: ReadCardListener) {
        super.readCardWithTag(context, tag, readCardListener)
        nfcTag = tag
        val techList = tag?.techList
        LogUtils.i(this.tag, "NFC标签： ${JsonUtils.toJson(techList)}")
        // Replaces the shared NfcTransceiver error listener on every read, so only the newest read
        // reacts to errors. Only a lost tag or an out-of-date tag (checked case-insensitively)
        // ends the read: it marks the read as finished, stops sector reading, closes the socket,
        // reports failure and cancels the queued task. Other errors are only logged.
        NfcTransceiver.errorListener  = object : NFCErrorListener {
            override fun onError(error: String) {
                LogUtils.e(this@NfcCardReader.tag ,"NFC错误： $error")
                val lowerError = error.lowercase(Locale.ROOT)
                if (lowerError.contains("tag was lost") || lowerError.contains("is out of date")) {
                    idle = true
                    readingData = false
                    SocketManager.closeSocket()
                    sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                    if (pendingFuture != null && !pendingFuture!!.isDone) {
                        pendingFuture!!.cancel(true)
                    }
                }
            }
        }
        // The NfcB path only resets the read state and queues the work through
        // cancelPending(false); the result arrives later through sendStatus and the listener.
        if (techList != null && techList.contains(NfcB::class.java.name)) {
            this.readCardListener = readCardListener
            LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
            try {
                // readStatus false marks a read in progress; cancelPending returns early while it is
                // true.
                idle = false
                retryCount = 0
                LogUtils.i(this.tag, "开启任务")
                if (!idle) {
                    pendingRequest = ""
                    // readStatus counts socket attempts and is reset only here, so retries for the
                    // same tag share one budget.
                    readStatus = 0
                    dn = ""
                    uuid = ""
                    cancelPending(false)
                }
            } catch (e: Exception) {
                SocketManager.closeSocket()
                sendStatus(StatusCode.READCARD_FAILE.code, "${StatusCode.UNKONW_ERROR.msg}${StatusCode.UNKONW_ERROR.code}")
            }
            return
        }
        // Each reader returns true when it has taken the card; otherwise control falls through to
        // the next enabled type and finally to the plain ID report below.
        if (techList != null && techList.contains(IsoDep::class.java.name)) {
            val isoDep = IsoDep.get(tag)
            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB)) {
                if (SocialSecurityCardReader.readCard(isoDep, readCardListener)) {
                    return
                }
            }
            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_BANK)) {  //银行卡
                val pbocUtil = PBOCUtil(isoDep)
                // A negative result from pbocAppSelect means the bank application was not found,
                // so the next card type is tried.
                if (pbocUtil.pbocAppSelect() >= 0) {
                    //读取卡号
                    RxLifeScope().launch {
                        // The card number and transaction detail are read on the IO dispatcher and
                        // joined into one JSON string; a blank result is reported as a read
                        // failure.
                        val transCardInfo = withContext(Dispatchers.IO) {
                            val transCardInfoMap = pbocUtil.pbocCertificateNum()
                            transCardInfoMap["transDetail"] = pbocUtil.pbocGetTransDetail()
                            JsonUtils.toJson(transCardInfoMap)
                        }
                        if (transCardInfo.isNullOrBlank()) {
                            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                        } else {
                            readCardListener.onReadCardState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                            readCardListener.onReadICCardSuccess(transCardInfo, StatusCode.CARD_BANK.code)
                        }
                    }
                    return
                }
            }
            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_CMCC_SIM)) {   //物联网卡
                val selectFileCommand = "00A4040010D15600010180000000000004B0015200"
                var selectResponse: ByteArray? = null
                val commandBytes: ByteArray = BytesUtils.hexStringToBytes(selectFileCommand)
                var selectSuccess = false
                // Any exception from connect or transceive counts as "not this card", so the code
                // falls through to the LCT check.
                try {
                    if (!isoDep.isConnected) {
                        isoDep.connect()
                    }
                    // Whether the card matched is decided only by CardReader.isSuccessStatus on
                    // this response.
                    selectResponse = isoDep.transceive(commandBytes) // 使用transceive进行指令通讯
                    selectSuccess = CardReader.isSuccessStatus(selectResponse)
                } catch (exception: Exception) {
                    selectSuccess = false
                }
                if (selectSuccess) {
                    if (isoDep != null) {
                        try {
                            if (!isoDep.isConnected) {
                                isoDep.connect()
                            }
                            // 直接读取文件内容
                            val cardData = CardReader.readCardData(isoDep)
                            val seid = CardReader.readSeid(isoDep)
                            // 组合卡信息
                            val cardJson = JSONObject()
                            // An empty byte array is written as an empty string, so the JSON
                            // always holds both keys, e.g. {"cardInfo":"","seid":"0A1B"}.
                            if (cardData.isEmpty()) {
                                cardJson.put("cardInfo", "")
                            } else {
                                cardJson.put("cardInfo", BytesUtils.bytesToHex(cardData))
                            }
                            if (seid.isEmpty()) {
                                cardJson.put("seid", "")
                            } else {
                                cardJson.put("seid", BytesUtils.bytesToHex(seid))
                            }
                            val finalJson = cardJson.toString()
                            readCardListener.onReadICCardSuccess(finalJson, StatusCode.CARD_CMCC_SIM.code)
                        } catch (e: Exception) {
                            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "读取失败")
                        } finally {
                            // The connection is always closed after the attempt, whether or not it
                            // succeeded.
                            try {
                                isoDep.close()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                    } else {
                        readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "读取失败")
                    }
                    return
                }
            }
            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT)) {
                //交通行动轨迹卡
                if (CardTypeReader.readCardType(isoDep, readCardListener)) {
                    return
                }
            }
        }
        // Also reached by IsoDep tags that no enabled reader took. The reported value is the hex
        // of tag.id; the NfcA UID read is only logged. A null technology list reports nothing.
        if (techList != null && !techList.contains(NfcB::class.java.name)) {
            val idByte = tag.id
            if (techList.contains(NfcA::class.java.name)) {
                val nfcA = NfcA.get(tag)
                val uid = NfcTransceiver.transceive(nfcA, NFcCmd.CMD_READ_UUID)
                LogUtils.i(this.tag, "A卡号： ${BytesUtils.bytesToHexString(uid)}")
            }
            sendStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            readCardListener.onReadICCardSuccess(BytesUtils.bytesToHexString(idByte), StatusCode.CARD_IC.code)
            return
        }
    }

    /**
     * flag false starts a fresh read; flag true retries with the current UID and dn. Both cancel
     * any running task and close the socket, so each attempt opens a new connection.
     */
    override fun cancelPending(flag: Boolean) {
        if (pendingFuture != null && !pendingFuture!!.isDone) {
            pendingFuture!!.cancel(true)
        }
        SocketManager.closeSocket()
        if (idle) {
            return
        }
        if (!flag) {
            dn = ""
            // Resets the elapsed-time start and the 16-character random uid field only on a fresh
            // read.
            startTime = SystemClock.elapsedRealtime()
            uuid = TurnsUtils.generateRandomAlphaNumericString(16)
        }
        val action: Runnable = object : Runnable {
            override fun run() {
                try {
                    if (!flag) {
                        // Clears buffered sectors so data from an earlier card cannot be merged
                        // into this one.
                        sector3Data = null
                        sector4Data = null
                        sector5Data = null
                        fingerprintData = null
                        sendStatus(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                        try {
                            // Closes the previous NfcB handle before a new one is taken from the
                            // current tag.
                            NfcTransceiver.nfcB?.close()
                        } catch (ignored: Exception) {
                        }
                        var uid: ByteArray? = null
                        val tag = nfcTag
                        if (tag == null) {
                            LogUtils.i("NfcManager", "writeFirstMsg tag == null")
                        } else {
                            NfcTransceiver.nfcB = NfcB.get(tag)
                            // Sent through the new NfcB handle; a null answer, or no tag at all,
                            // ends the read as a UID failure.
                            uid = NfcTransceiver.transceive(NFcCmd.CMD_READ_UUID)
                        }
                        if (uid == null) {
                            sendStatus(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                            SocketManager.closeSocket()
                            sendStatus(StatusCode.READCARD_FAILE.code, "${StatusCode.READ_UID_FAILE.msg}${StatusCode.READ_UID_FAILE.code}")
                            return
                        }
                        sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                        uuid = BytesUtils.bytesToHexString(uid)
                        LogUtils.i(this@NfcCardReader.tag, "uuidData： ${uuid}")
                        sendStatus(StatusCode.READCARD_START.code, "读卡中...")
                    }
                    if (Constant.isOpenLocalCache) {
                        // With the local cache on, a stored result for the same card UID is
                        // reused: its distime is set to the time since startTime and message 1001
                        // is posted, with no socket used.
                        if (idCardData?.uuid == uuid) {
                            idCardData?.distime = SystemClock.elapsedRealtime() - startTime
                            sendStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                            handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_IMG)
                            idle = true
                            return
                        }
                    }
                    idCardData = null
                    // Allows connects while readStatus is 0 to 3, so at most four connects per
                    // tag; the call after that reports final failure. Each retry through
                    // cancelPending(true) uses one of them.
                    if (readStatus <= 3) {
                        readStatus++
                        LogUtils.i(tag, "socket开启")
                        SocketManager.connect(this@NfcCardReader)
                        return
                    } else {
                        LogUtils.e(tag, "任务失败")
                        SocketManager.closeSocket()
                        sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                        return
                    }
                } catch (e: Exception) {
                    sendStatus(StatusCode.READCARD_FAILE.code, "未知异常${e.message}")
                    LogUtils.e(tag, "未知异常${e.message}")
                }
            }
        }
        // The future is kept so that later cancelPending calls and the error listener can
        // interrupt this task.
        pendingFuture = executor.submit(action)
    }

    override fun onTokenValid() {
        try {
            LogUtils.i(tag, "当前解码进度===========================dn===========================")
            // A valid dn is 64 hex characters (32 bytes); anything else is read again from the
            // card with the sector command and then the read command.
            if (TextUtils.isEmpty(dn) || dn?.length != 64) {
                if (NfcTransceiver.transceive(NFcCmd.CMD_SectorDN) == null) {
                    this.cancelPending(true)
                    return
                }
                val readDN = NfcTransceiver.transceive(NFcCmd.CMD_READ_DN)
                if (readDN == null) {
                    sendStatus(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                    cancelPending(true)
                    return
                }
                // An all-zero DN reply is treated like no reply and retried.
                if (BytesUtils.isByteArrayAllZero(readDN)) {
                    sendStatus(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                    cancelPending(true)
                    return
                }
                val dnData = BytesUtils.bytesToHexString(readDN)
                // A different DN means a different card, so buffered sectors from the old one are
                // dropped.
                if (dnData != dn) {
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    fingerprintData = null
                }
                dn = dnData
            }
            LogUtils.i(tag, "dnData： ${dn}")
            val dnByte = BytesUtils.hexStringToBytes(dn)
            // The DN bytes are wrapped with command code -1 into pendingRequest before decodeByServer; a
            // null dn here throws and goes to the retry in the catch.
            pendingRequest = ReadCardUtils.socketCmd(-1, dnByte!!)
            decodeByServer()
        } catch (e: Exception) {
            LogUtils.e(tag, "服务器解码异常:1 ---> ${e.message}")
            sendStatus(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            cancelPending(true)
        }
    }

    override fun handleRepData(repSocketData: RepSocketData?) {
        LogUtils.i(tag, "当前解码进度===========================2===========================")
        try {
            val data = repSocketData?.data ?: throw NullPointerException()
            // Takes the payload from index 3 and leaves off the last byte, so the length is size −
            // 4; e.g. a 20-byte reply gives bytes 3 to 18. A reply shorter than 4 bytes throws and
            // ends in the retry path.
            val cmd0302 = ByteArray(data.size - 3 - 1)
            System.arraycopy(data, 3, cmd0302, 0, cmd0302.size)
            val hex0302 = NfcTransceiver.transceive(cmd0302)
            if (hex0302 == null) {
                sendStatus(StatusCode.READCARD_READING.code, "本地通信失败1,重试中${StatusCode.LOCAL_DATA_ERROR.code}")
                cancelPending(true)
                return
            }
            val authData = NfcTransceiver.transceive(NFcCmd.CMD_InternalAuthentic)
            if (authData == null) {
                sendStatus(StatusCode.READCARD_READING.code, "本地通信失败2,重试中${StatusCode.LOCAL_DATA_ERROR.code}")
                cancelPending(true)
                return
            }
            // The server message is two zero bytes, then the card's answer, then the first 8 bytes
            // of the internal authentication reply. A shorter auth reply makes copyOfRange throw
            // and leads to a retry.
            val snhData = byteArrayOf(0x00, 0x00) + hex0302 + authData.copyOfRange(0, 8)
            val cmd0305 = ReadCardUtils.socketCmd(1, snhData) ?: throw NullPointerException()
            SocketManager.sendMessage(cmd0305)
            // Waits for the reply marked "BBB2"; null means no usable reply and leads to a retry.
            val reply = SocketManager.socketReadMsg("BBB2")
            if (reply == null) {
                sendStatus(StatusCode.READCARD_READING.code, "服务器解码失败2，重试中")
                cancelPending(true)
                return
            }
            if (!reply.success) {
                // Expired token, busy server and timeout are retried; any other server error is
                // final and closes the socket.
                if (isTokenExpired(reply.msg) || isBusy(reply.msg) || isOutTime(reply.msg)) {
                    cancelPending(true)
                } else {
                    SocketManager.closeSocket()
                    sendStatus(StatusCode.READCARD_FAILE.code,"读卡失败，${reply.msg}")
                }
                return
            }
            processDecodedBlock(reply)
        } catch (e: Exception) {
            LogUtils.e(tag, "---------------------------服务器解码异常:2${e.message}")
            sendStatus(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            cancelPending(true)
        }
    }
    override fun readCardStop() {
    }

    fun processDecodedBlock(reply: RepSocketData?) {
        LogUtils.i(tag, "当前解码进度===========================3===========================")
        try {
            val data = reply?.data ?: throw NullPointerException()
            // Uses the same slicing as handleRepData: bytes 3 to size − 2 go to the card.
            val cmd0302 = ByteArray(data.size - 3 - 1)
            System.arraycopy(data, 3, cmd0302, 0, cmd0302.size)
            val authData = NfcTransceiver.transceive(cmd0302)
            if (authData == null) {
                sendStatus(StatusCode.READCARD_READING.code, "本地通信失败3,重试中${StatusCode.LOCAL_DATA_ERROR.code}")
                cancelPending(true)
                return
            }
            // Sector reads check readingData, so it must be set before they start; the error
            // listener clears it to stop them.
            readingData = true
            // Constant.isOneReadAllCardData chooses between reading all sectors in one pass and
            // the first-time sector read.
            if (!Constant.isOneReadAllCardData) {
                readSectorsFirstTime()
            } else {
                readAllSectors()
            }

        } catch (e: java.lang.Exception) {
            LogUtils.e(tag, "---------------------------服务器解码异常:3${e.message}")
            sendStatus(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            cancelPending(true)
        }
    }

    override fun onSectorRead(sectorAddress: Int) {
        LogUtils.i(tag, "nfcReadMsg")
        if (!readingData) {
            return
        }
        var dataHex: ByteArray? = null
        // 第一条指令的应答只做校验，之后的应答依次拼接
        var readData: ByteArray? = null
        // Addresses 3 to 6 map to command lists 0 to 3; any other address is out of range and
        // throws.
        val reqCmds = NFcCmd.CMD_READ_DATA[sectorAddress - 3]
        var index = 0
        // With four commands, the first reply is only checked, the second starts the buffer, and
        // the third and fourth are appended. If readingData is cleared from elsewhere, the loop
        // stops and keeps the partial buffer.
        while (true) {
            if (index >= reqCmds.size || !readingData) {
                dataHex = readData
                break
            }
            dataHex = NfcTransceiver.transceive(reqCmds[index])
            if (index == 0) {
                if (dataHex == null) {
                    readingData = false
                    dataHex = null
                    break
                }
            } else if (index == 1) {
                if (dataHex == null) {
                    readingData = false
                    dataHex = null
                    break
                }
                // For the fingerprint sector an all-zero second reply ends the loop early, and
                // that all-zero array is stored as fingerprintData rather than treated as a
                // failure.
                if (sectorAddress == 6 && BytesUtils.isByteArrayAllZero(dataHex)) break
                readData = dataHex
            } else if (dataHex == null) {
                readingData = false
                dataHex = null
                break
            } else {
                readData = readData?.plus(dataHex)
            }
            index++
        }
        // The result is stored even when null, so a failed sector clears any earlier value.
        when (sectorAddress) {
            3 -> sector3Data = dataHex
            4 -> sector4Data = dataHex
            5 -> sector5Data = dataHex
            6 -> fingerprintData = dataHex
        }
        // A null result also covers a list with only one command, because the buffer is never
        // started; either way the read retries through cancelPending(true).
        if (dataHex == null) {
            sendStatus(StatusCode.READCARD_READING.code, "本地通讯失败，重试中${StatusCode.LOCAL_DATA_ERROR.code}")
            cancelPending(true)
            return
        }
    }

}
