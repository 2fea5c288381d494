/*
 * Drives a card reader attached over a serial port and turns what it reports into card results
 * through a listener. initWithDevice opens the port, and startReading begins a loop in which
 * cancelPending arms a receive callback. The callback sorts each incoming frame by its length and
 * header bytes: simple cards finish at once, and the other kinds hand off to executor tasks. Reads
 * that need the server go onTokenValid → decodeByServer → handleRepData → processDecodeData →
 * sector reads, with socket replies relayed to the card. State such as idle, readingData, dn and
 * the cached sector arrays is shared between the callback thread and executor tasks, and onRetry
 * or cancelPending(true) restarts the loop after most failures.
 */
package app.card.reader2

import android.content.Context
import android.os.SystemClock
import app.card.CardReader.CardReaderDefaults
import app.card.ReadCardBase
import autoupgrade.init.AutoGradeReader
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
import com.vallerex.jni.IotUtils
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.serial.SerialManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import java.io.File
import java.io.FileDescriptor
import kotlin.collections.copyOfRange
import kotlin.collections.plus

// ============================================================
// 串口读卡器 (对应 SERIALPORT_DK)
// ============================================================
class SerialCardReader : ReadCardBase(), SocketDataListener {
    init { Constant.READCARD_TYPE = ReadCardType.SERIALPORT_DK }

    /**
     * Taken from the shared APDU channel, so the port opened here is the same one that
     * CardReader.initApdu.transceive talks through.
     */
    private val serialManager: SerialManager = CardReader.initApdu.serialManager
    private var serialFd: FileDescriptor? = null
    /**
     * When this holds exactly 32 bytes, onTokenValid uses it directly instead of asking the card
     * with two APDU commands.
     */
    var cardDataBytes = ByteArray(0)

    /**
     * Each failure path reports ININ_FAILE and returns, so the listener gets a single answer per
     * call.
     */
    override fun initWithDevice(context: Context, appid: String, device: File, baudRate: Int,
                                ip: String, port: Int, listener: InitListener) {
        // Server address and port are stored only when both are given, so an empty ip or a zero
        // port keeps the earlier settings.
        if (ip.isNotEmpty() && port != 0) { Constant.SOCKETIP = ip; Constant.PORT = port; SpManager.serviceIp = ip; SpManager.servicePort = port }
        Constant.SNH = appid
        SpManager.deviceId = DevicesUtils.getDeviceId(context); SpManager.token = ""; SpManager.appid = appid
        // Closes any port left open, so calling this again re-opens the device rather than failing
        // on a busy port.
        if (serialManager.isOpen) serialManager.close()
        // 设置权限
        val accessible = try { device.canRead() && device.canWrite() } catch (e: Exception) { null }
        if (accessible == false) {
            try {
                val su = Runtime.getRuntime().exec("/system/bin/su")
                su.outputStream.use { it.write(("chmod 666 ${device.absolutePath}\nexit\n").toByteArray()) }
                // The su exit code and the rights are checked again after chmod, so a chmod that
                // does not take effect still ends in failure.
                if (su.waitFor() != 0 || !device.canRead() || !device.canWrite()) {
                    Constant.OPEN_SERIALPORT = false; listener.onResponse(StatusCode.ININ_FAILE.code); return
                }
            } catch (e: Exception) { /* ignore */ }
        }
        // JNI 硬件测试（权限检查出错时跳过）
        if (accessible != null) {
            try {
                // The native open is only a probe: a null descriptor ends init, and a valid one is
                // closed again at once, before SerialManager opens the same path.
                val fd = IotUtils.openSerialport(context, device.absolutePath, baudRate, 0)
                serialFd = fd
                if (fd == null) { Constant.OPEN_SERIALPORT = false; listener.onResponse(StatusCode.ININ_FAILE.code); return }
                IotUtils.closeSerialport(fd)
            } catch (e: Exception) { /* ignore */ }
        }
        // Java 串口初始化
        val ok = serialManager.open(device.absolutePath, baudRate.toString())
        if (ok) { listener.onResponse(StatusCode.ININ_OK.code) } else { listener.onResponse(StatusCode.ININ_FAILE.code) }
    }

    /**
     * Synchronized so that two callers cannot both see idle as true and start two read loops.
     */
    @Synchronized
    override fun startReading(context: Context, listener: ReadCardListener) {
        CardReaderDefaults.startAutoReading(context, listener)
        this.readCardListener = listener
        // If a loop is already running, only the listener is swapped, and the new listener gets
        // the next results.
        if (!idle) return
        idle = false; autoRetry = false; LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        readCardListener ?: return
        sendStatus(StatusCode.READCARD_READING.code, "")
        retryCount = 0; onRetry()
    }

    /**
     * Resets per-read state and re-arms the receive callback through cancelPending(false), so the
     * reader waits for the next card; it does nothing once idle is set.
     */
    override fun onRetry() {
        LogUtils.i("readcard", "")
        try {
            if (idle) return; pendingRequest = ""; readStatus = 0; retryCount = 0; dn = ""; cancelPending(false)
        } catch (e: Exception) {
            sendStatus(StatusCode.READCARD_FAILE.code, "" + StatusCode.UNKONW_ERROR.code)
            LogUtils.e("readcard", "" + e.message); onRetry()
        }
    }

    /**
     * isCloseScan=false re-arms the frame callback for a fresh card search, while true starts a
     * CardReadTask straight away without waiting for a frame; failure paths use true.
     */
    override fun cancelPending(isCloseScan: Boolean) {
        readingData = false; SocketManager.closeSocket()
        pendingFuture?.let { if (!it.isDone) it.cancel(true) }
        if (!serialManager.isOpen) { sendStatus(StatusCode.READCARD_FAILE.code, "" + StatusCode.USB_NOINTERFACE_CODE.code); return }
        // Stopped reading, or a firmware upgrade in progress, leaves the port without a callback,
        // so no frames get handled.
        if (idle || AutoGradeReader.getInstance().isUpgrading) return
        if (isCloseScan.not()) {
            // Clearing the cached sectors here means the next card never reuses data read from the
            // previous one.
            dn = ""; sector3Data=null; sector4Data=null; sector5Data=null; fingerprintData=null
            startTime = SystemClock.elapsedRealtime()
            sendStatus(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
            // 设置异步数据监听
            serialManager.setOnReceiveDataListener(object : SerialManager.onReceiveDataListener {
                override fun OnReceiverData(gg: String?, data: ByteArray?) {
                    if (idle) return
                    if (data == null || data.isEmpty()) return
                    if (data.size == 3 && BytesUtils.bytesToHexString(data) == "") return
                    // IC卡 (8字节: 0xAA ?? 0x01 0x01 + 4字节数据)
                    if (data.size == 8 && data[0] == 0xAA.toByte() && data[2] == 0x01.toByte() && data[3] == 0x01.toByte()) {
                        sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                        icCardType = StatusCode.CARD_IC.code
                        val cardType = BytesUtils.bytesToHexString(data.copyOfRange(4, 8))
                        uuid = cardType
                        sendStatus(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                        handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_NFC); onReadSuccess(); onRetry(); return
                    }
                    // LCT卡
                    if (data.size > 4 && data[0] == 0xAA.toByte() && data[2] == 0x01.toByte() && (data[3] == 0x04.toByte() || data[3] == 0x03.toByte())) {
                        if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT)) pendingFuture = executor.submit(LctDecodeTask())
                        return
                    }
                    // Needs at least 43 bytes (8 + 35). The callback is detached before the task
                    // is queued, so later frames cannot start a second task while this one runs.
                    if (data.size >= 8 + 35 && data[0] == 0xAA.toByte() && data[1] == 0x29.toByte() && data[2] == 0x1F.toByte()) {
                        sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                        serialManager.setOnReceiveDataListener(null)
                        pendingFuture = executor.submit(CardReadTask(this@SerialCardReader, data))
                        return
                    }
                    // Same as above, except that the task gets null, not the frame bytes.
                    if (data.size >= 8 + 35 && data[0] == 0xBB.toByte() && data[1] == 0x00.toByte() && data[2] == 0x4C.toByte()) {
                        sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                        serialManager.setOnReceiveDataListener(null)
                        pendingFuture = executor.submit(CardReadTask(this@SerialCardReader, null))
                        return
                    }
                }
            })
        } else { pendingFuture = executor.submit(CardReadTask(this, null)) }
    }

    override fun onTokenValid() {
        // Two sources for the 32-byte value: the preset cardDataBytes, or CMD_SectorDN followed by
        // CMD_READ_DN sent to the card.
        try {; if(cardDataBytes.isNotEmpty() && cardDataBytes.size == 32){
                val dnHex = BytesUtils.bytesToHexString(cardDataBytes)
                // When the hex form differs from dn, the cached sectors belong to another card and
                // are cleared.
                if (dnHex != dn) {sector3Data=null; sector4Data=null; sector5Data=null; fingerprintData=null}
                dn = dnHex; LogUtils.i("readcard", "" + dn)
                pendingRequest = ReadCardUtils.socketCmd(-1,cardDataBytes)
            }else{if (CardReader.initApdu.transceive(NFcCmd.CMD_SectorDN).second == null) { sendStatus(StatusCode.READCARD_READING.code, ""+StatusCode.LOCAL_DATA_ERROR.code); cancelPending(true); return }
                val result = CardReader.initApdu.transceive(NFcCmd.CMD_READ_DN)
                val cardDn = result.second
                // Any answer other than exactly 32 bytes, or an all-zero answer on the next line,
                // ends in cancelPending(true), which restarts a read task.
                if (cardDn == null || cardDn.size != 32) { sendStatus(StatusCode.READCARD_READING.code, ""+StatusCode.LOCAL_DATA_ERROR.code); cancelPending(true); return }
                if (BytesUtils.isByteArrayAllZero(cardDn)) { sendStatus(StatusCode.READCARD_READING.code,""); cancelPending(true); return }
                val dnHex = BytesUtils.bytesToHexString(cardDn)
                if (dnHex != dn) {sector3Data=null; sector4Data=null; sector5Data=null; fingerprintData=null}
                dn = dnHex; LogUtils.i("readcard", "" + dn)
                pendingRequest = ReadCardUtils.socketCmd(-1,cardDn)
            }
            LogUtils.e("readcard","-------------------------socketDnCmd")
            decodeByServer()} catch (e: Exception) { sendStatus(StatusCode.READCARD_READING.code,""); cancelPending(true) }
    }

    /**
     * Second decode stage: strips the server reply, relays it to the card, and pairs the first 8
     * bytes of that answer with the first 8 bytes of the internal-authentication answer. For
     * example, a 20-byte reply gives bytes 3..18, 16 bytes for the card.
     */
    override fun handleRepData(reply: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================2===========================")
        try {
            val cckData = reply!!.data
            // 去掉前3字节与末尾1字节
            val data = cckData!!.copyOfRange(3, cckData.size - 1)
            val result = CardReader.initApdu.transceive(data)
            val internalAuthenticResult = result.second
            if (internalAuthenticResult == null) { sendStatus(StatusCode.READCARD_READING.code, "本地通信失败1,重试中"+StatusCode.LOCAL_DATA_ERROR.code);cancelPending(true); return }
            // copyOfRange throws if the card answered with fewer than 8 bytes; the catch below
            // then restarts through cancelPending(true).
            val findDataCopy = internalAuthenticResult.copyOfRange(0, 8)
            LogUtils.i("readcard", "--------findDataCopy长度: ${findDataCopy.size}")

            // 内部验证
            val cardData = CardReader.initApdu.transceive(NFcCmd.CMD_InternalAuthentic)
            val inCheckData = cardData.second
            if (inCheckData == null) { sendStatus(StatusCode.READCARD_READING.code, "本地通信失败2,重试中"+StatusCode.LOCAL_DATA_ERROR.code);cancelPending(true); return }

            val inCheckDataCopy = inCheckData.copyOfRange(0, 8)
            LogUtils.i("readcard", "--------inCheckDataCopy长度: ${inCheckDataCopy.size}")
            // The payload is 2 zero bytes + 8 + 8 = 18 bytes.
            val socketCmd = ReadCardUtils.socketCmd(1,byteArrayOf(0x00, 0x00) + findDataCopy + inCheckDataCopy)
            SocketManager.sendMessage(socketCmd!!)
            val socketReply = SocketManager.socketReadMsg("")
            if (socketReply == null) { sendStatus(StatusCode.READCARD_READING.code, ""); cancelPending(true); return }
            if (socketReply.success) { processDecodeData(socketReply) }
            else if (isTokenExpired(socketReply.msg) || isBusy(socketReply.msg) || isOutTime(socketReply.msg)) { cancelPending(true) }
            else {
                SocketManager.closeSocket()
                sendStatus(StatusCode.READCARD_FAILE.code, "" + socketReply.msg)
                // Other server errors restart the search loop, unless autoRetry is set; then the
                // reader goes idle.
                if (!autoRetry) onRetry() else idle = true
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", ""); sendStatus(StatusCode.READCARD_READING.code,""); cancelPending(true)
        }
    }

    /**
     * i runs 3..6 and selects CMD_READ_DATA[i - 3]. The answer to the first command is discarded,
     * and the later answers are joined: with three commands, data = answer2 + answer3.
     */
    override fun onSectorRead(i: Int) {
        if (readingData.not()) return
        val commands = NFcCmd.CMD_READ_DATA[i - 3]
        var data: ByteArray? = null

        for ((index, cmd) in commands.withIndex()) {
            // readingData is cleared by stop and cancel paths, so a pending sector read stops
            // between commands.
            if (readingData.not()) break
            val result = CardReader.initApdu.transceive(cmd)
            val response = result.second
            if (response == null) {
                readingData = false
                data = null
                break
            }
            // 第一条命令的响应不计入数据，其后的响应依次拼接
            data = when (index) {
                0 -> data
                1 -> response
                else -> data?.plus(response)
            }
        }

        // The result is stored before the null check, so a failed read leaves the sector slot null
        // and the next attempt reads it again.
        when (i) { 3 -> sector3Data = data; 4 -> sector4Data = data; 5 -> sector5Data = data; 6 -> fingerprintData = data }
        if (data == null) { sendStatus(StatusCode.READCARD_READING.code, "本地通讯失败,重试中${StatusCode.LOCAL_DATA_ERROR.code}"); readingData = false; cancelPending(true); return }
    }

    override fun sendStatus(eventCode: Int, value: String) {
        super.sendStatus(eventCode, value)
        // With autoRetry, a final success or failure marks the reader idle, which makes the next
        // onRetry return and ends the loop.
        if ((StatusCode.READCARD_FAILE.code == eventCode || StatusCode.READCARD_SUCCESS.code == eventCode) && autoRetry) idle = true
    }

    override fun onReadSuccess() { Constant.OPEN_VOICE }

    /**
     * Keeps the serial port open, so startReading can resume without calling initWithDevice again.
     */
    override fun readCardStop() { LogUtils.i("readcard", ""); readingData = false; idle = true; readCardListener = null; SocketManager.closeSocket(); pendingFuture?.let { if (!it.isDone) it.cancel(true) }; sendStatus(StatusCode.READCARD_READING.code, "读卡关闭成功") }
    /**
     * Also closes the port, so initWithDevice must run before reading again.
     */
    override fun readCardReleaseDestory() { canNumber = ""; readCardListener = null; Constant.OPEN_SERIALPORT = false; pendingFuture?.let { if (!it.isDone) it.cancel(true) }; serialManager.close() }

    /**
     * Final decode step: after the card accepts the server data, readingData is set and sectors
     * are read either all at once or in the first-time order, depending on
     * Constant.isOneReadAllCardData.
     */
    fun processDecodeData(reply: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================3===========================")
        try {
            val cckData = reply!!.data
            // 去掉前3字节与末尾1字节
            val data = cckData!!.copyOfRange(3, cckData.size - 1)
            val internalAuthenticResult = CardReader.initApdu.transceive(data).second
            if (internalAuthenticResult == null) { sendStatus(StatusCode.READCARD_READING.code, "本地通信检查2失败，重试中"+StatusCode.LOCAL_DATA_ERROR.code);cancelPending(true); return }
            readingData = true
            if (!Constant.isOneReadAllCardData) readSectorsFirstTime() else readAllSectors()
        } catch (e: Exception) {
            LogUtils.e("readcard", ""); sendStatus(StatusCode.READCARD_READING.code,""); cancelPending(true)
        }
    }

    /**
     * Runs on the executor. Whatever the outcome, the finally block calls onRetry, so the search
     * loop always resumes.
     */
    private inner class LctDecodeTask : Runnable {
        override fun run() {
            try {
                icCardType = -1
                sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                // 发送空命令获取卡片数据
                val empty = CardReader.initApdu.transceive(ByteArray(0))
                val handshakeResponse = empty.second

                // At least 20 bytes are required, although only bytes 8..15 are used as uuid.
                if (handshakeResponse == null || handshakeResponse.size < 20) {
                    sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg); return
                }
                val birthBytes = handshakeResponse.copyOfRange(8, 16)
                uuid = BytesUtils.bytesToHexString(birthBytes)
                // 判断卡类型
                val cardType = uuid.subSequence(4, 8).toString()
                when {
                    cardType == "6604" -> icCardType = StatusCode.CARD_LCT_STUDENT.code
                    cardType == "6605" -> icCardType = StatusCode.CARD_LCT_OLD.code
                    cardType.startsWith("66") -> icCardType = StatusCode.CARD_LCT_NORMAL.code
                }
                // An unmatched type leaves icCardType at -1, and the read ends with no status
                // sent.
                if (icCardType == -1 || uuid.isEmpty()) return
                sendStatus(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_NFC); onReadSuccess()
            } catch (e: Exception) { sendStatus(StatusCode.READCARD_FAILE.code, "" + e.message); LogUtils.e("readcard", "" + e.message) }
            finally { onRetry() }
        }
    }

}
