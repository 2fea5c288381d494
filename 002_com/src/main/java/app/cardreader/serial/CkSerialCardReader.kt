/*
 * Drives an ID card reader on a serial port, from opening the port, through card search, to a read
 * loop that passes data between the card and a socket. initWithDevice checks and probes the device
 * node, stores connection settings and opens a fresh SerialCardReader. startReading goes through
 * closeDevice and onRetry to cancelPending, which submits a CardPollTask on the executor; the task
 * waits for a card frame and then connects the socket with this object as listener. Socket replies
 * reach handleRepData and processResult, which relay bytes between socket and card before sector
 * reads begin. Most failures loop back to cancelPending(true), which retries and keeps the found
 * card, or to onRetry, which restarts card search; the shared idle flag ends the loop.
 */
package app.cardreader.serial

import android.content.Context
import android.os.SystemClock
import app.card.ReadCardBase
import app.idcard.socket.SocketManager
import autoupgrade.init.AutoGradeReader
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.jni.IotUtils
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import java.io.File
import java.io.FileDescriptor

class CkSerialCardReader : ReadCardBase(), SocketDataListener {
    /**
     * Replaced by a new instance in initWithDevice, so any reference taken before init points at
     * the old, possibly closed, transport.
     */
    var serialTransport: SerialCardReader = SerialCardReader()
    /**
     * Holds the descriptor only for the open-then-close probe in initWithDevice; it is not used
     * for reading.
     */
    var serialFd: FileDescriptor? = null

    init {
        // Creating an instance sets the reader type globally, so constructing a second reader of
        // another type overwrites this value.
        Constant.READCARD_TYPE = ReadCardType.UART_CK
    }

    override fun initWithDevice(context: Context, appid: String, device: File, baudrate: Int, ip: String, port: Int, initListener: InitListener) {
        super.initWithDevice(context, appid, device, baudrate, ip, port, initListener)
        // A missing node fails at once, before any settings are stored.
        if (!device.exists()) {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        // Socket settings are stored only when both an address and a nonzero port are given;
        // otherwise earlier values stay in effect.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        Constant.SNH = appid
        val deviceId = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        // Clearing the token means the next socket session cannot reuse one from a previous init.
        SpManager.token = ""
        SpManager.appid = appid
        // Closes the old transport before it is replaced below, so its port is not left open.
        if (serialTransport.serialHelper.isOpen) {
            serialTransport.close()
        }
        // A null result means the permission check itself threw; in that case both the su step and
        // the probe below are skipped.
        val readable: Boolean? = try {
            device.canRead() && device.canWrite()
        } catch (e: Exception) {
            null
        }
        if (readable != null && !readable) {
            // Ask su to make the device node readable and writable
            try {
                val su = Runtime.getRuntime().exec("/system/bin/su")
                val command = "chmod 666 " + device.absolutePath + "\n" + "exit\n"
                su.outputStream.use { it.write(command.toByteArray()) }
                // Succeeds only if su exits with 0 and the node is afterwards both readable and
                // writable; otherwise init reports failure.
                if (su.waitFor() != 0 || !device.canRead() || !device.canWrite()) {
                    Constant.OPEN_SERIALPORT = false
                    initListener.onResponse(StatusCode.ININ_FAILE.code)
                    return
                }
            } catch (e: Exception) {
            }
        }

        if (readable != null) {
            try {
                // Opens the port through IotUtils only to prove that it opens at this baud rate; a
                // null descriptor fails init.
                serialFd = IotUtils.openSerialport(context, device.absolutePath, baudrate, 0)
                if (serialFd == null) {
                    Constant.OPEN_SERIALPORT = false
                    initListener.onResponse(StatusCode.ININ_FAILE.code)
                    return
                }
                // The probe descriptor is closed straight away so that the transport below can
                // open the same node.
                serialFd?.let { IotUtils.closeSerialport(it) }
            } catch (e: Exception) {
            }
        }

        val transport = SerialCardReader()
        serialTransport = transport
        val devicePath: String? = device.absolutePath
        val baudText: String? = baudrate.toString()
        val isOpenSerial = if (devicePath != null && baudText != null) {
            transport.serialHelper.setBaudRate(baudText)
            transport.serialHelper.setPort(devicePath)
            try {
                // An exception here is the only way isOpenSerial becomes false, because both text
                // values above come from non-null sources.
                transport.serialHelper.open2()
                LogUtils.d("CKSerialManager", "" + devicePath + ' ' + baudText + "" + transport.serialHelper.isOpen)
                true
            } catch (e: Exception) {
                LogUtils.d("CKSerialManager", "" + devicePath + ' ' + baudText + "")
                false
            }
        } else {
            false
        }
        if (isOpenSerial) {
            // This flag is what cancelPending checks before each poll; leaving it false makes
            // every read attempt report that there is no serial interface.
            Constant.OPEN_SERIALPORT = true
            initListener.onResponse(StatusCode.ININ_OK.code, StatusCode.ININ_OK.msg)
        } else {
            LogUtils.e("readcard", "串口打开失败")
            Constant.OPEN_SERIALPORT = false
            initListener.onResponse(StatusCode.ININ_FAILE.code)
        }
    }

    override fun startReading(context: Context, readCardListener: ReadCardListener) {
        this.context = context.applicationContext
        this.readCardListener = readCardListener
        // A second call while already reading only swaps in the new context and listener and
        // returns.
        if (!idle) return
        LogUtils.i("readcard", "先发送一个退出透传模式指令")
        // An empty frame is sent before search; the log line says it leaves passthrough mode, so
        // the reader starts in a known state.
        serialTransport.sendFrame(byteArrayOf(), 100)
        dn = ""
        idle = false
        autoRetry = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        // Despite its name, closeDevice here starts the read cycle, because idle has just been
        // cleared.
        closeDevice()
    }

    override fun closeDevice() {
        if (idle) return
        // Returns early once readCardStop has cleared the listener, so no cycle starts without
        // someone to receive status.
        if (readCardListener == null) return
        if (AutoGradeReader.getInstance().isUpgrading) {
            sendStatus(StatusCode.READCARD_READING.code, "读卡板正在升级中，请稍后...")
            return
        }
        LogUtils.i("readcard", "")
        sendStatus(StatusCode.READCARD_READING.code, "")
        // Starts a fresh cycle from card search instead of resuming the socket exchange.
        onRetry()
    }

    override fun onRetry() {
        LogUtils.i("readcard", "串口开启任务")
        try {
            if (idle) return
            // Resets the socket attempt counter that CardPollTask checks, so each full restart
            // gets four connect attempts again.
            readStatus = 0
            pendingRequest = ""
            retryCount = 0
            // false makes CardPollTask clear cached sectors and search for a card again.
            cancelPending(isOpen = false)
        } catch (e: Exception) {
            LogUtils.e("readcard", "" + e.message)
            sendStatus(StatusCode.READCARD_FAILE.code, "" + StatusCode.UNKONW_ERROR.code)
            onRetry()
        }
    }

    override fun cancelPending(isOpen: Boolean) {
        // Cancels the running poll with interrupt before the socket it may be using is closed.
        if (pendingFuture != null && !pendingFuture!!.isDone) {
            pendingFuture!!.cancel(true)
        }
        SocketManager.closeSocket()
        if (idle) return
        // Reports and stops without submitting a task, so the loop ends until init opens the port
        // again.
        if (!Constant.OPEN_SERIALPORT) {
            sendStatus(StatusCode.READCARD_FAILE.code, "" + StatusCode.SERIALPORT_NOINTERFACE_CODE.code)
            return
        }
        // Only a full restart resets the DN and the timer; a retry with isOpen true keeps both, so
        // the elapsed time covers all retries for one card.
        if (!isOpen) {
            dn = ""
            startTime = SystemClock.elapsedRealtime()
        }
        // The flag is passed on as keepData: true skips card search and goes straight to the cache
        // check and socket connect.
        pendingFuture = executor.submit(CardPollTask(isOpen))
    }

    override fun onTokenValid() {
        try {
            LogUtils.i(tag, "")
            // Only the null check matters here; a null reply means the card did not answer, so the
            // task retries without a new search.
            serialTransport.sendApdu(NFcCmd.CMD_SectorDN) ?: run {
                cancelPending(isOpen = true)
                return
            }
            val dnData = serialTransport.sendApdu(NFcCmd.CMD_READ_DN) ?: run {
                sendStatus(StatusCode.READCARD_READING.code, "")
                cancelPending(isOpen = true)
                return
            }
            // An all-zero DN is treated as a failed read, not as a valid number.
            if (BytesUtils.isByteArrayAllZero(dnData)) {
                sendStatus(StatusCode.READCARD_READING.code, "")
                cancelPending(isOpen = true)
                return
            }
            val d = BytesUtils.bytesToHexString(dnData)
            // A different DN means a different card, so sector data cached from the previous card
            // is cleared and read again; the same DN keeps it.
            if (d != dn) {
                sector3Data = null
                sector4Data = null
                sector5Data = null
                fingerprintData = null
            }
            dn = d
            LogUtils.i(tag, "dnData： $dn")
            // The reply is ignored; only the command itself is sent.
            serialTransport.sendApdu(NFcCmd.CMD_InternalAuthentic, 500)
            pendingRequest = ReadCardUtils.socketCmd(-1, dnData)
            decodeByServer()
        } catch (e: Exception) {
            LogUtils.e(tag, "" + e.message)
            sendStatus(StatusCode.READCARD_READING.code, "")
            cancelPending(isOpen = true)
        }
    }

    override fun handleRepData(bean: RepSocketData?) {
        LogUtils.i(tag, "当前解码进度===========================2===========================")
        try {
            val data = bean!!.data!!
            // Drops the first three bytes and the last byte of the socket payload; for a 10-byte
            // payload, bytes 3 to 8 (6 bytes) go to the card. A payload under 4 bytes throws and
            // is caught below as a retry.
            val subData = ByteArray(data.size - 4)
            System.arraycopy(data, 3, subData, 0, subData.size)
            val ouData = serialTransport.sendApdu(subData) ?: run {
                sendStatus(StatusCode.READCARD_READING.code, "本地通信失败1,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(isOpen = true)
                return
            }
            val readBytes = serialTransport.sendApdu(NFcCmd.CMD_InternalAuthentic, 500) ?: run {
                sendStatus(StatusCode.READCARD_READING.code, "本地通信失败2,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(isOpen = true)
                return
            }
            // Builds the upstream payload as two zero bytes, then the card's reply, then the first
            // 8 bytes of the authentication reply; a reply shorter than 8 bytes throws and ends in
            // a retry.
            val socketByte = byteArrayOf(0x00, 0x00) + ouData + readBytes.copyOfRange(0, 8)
            val socketCmd = ReadCardUtils.socketCmd(1, socketByte) ?: throw NullPointerException()
            SocketManager.sendMessage(socketCmd)
            // A null reply is treated like a dropped link and retried with the same card.
            val back = SocketManager.socketReadMsg("")
            if (back == null) {
                sendStatus(StatusCode.READCARD_READING.code, "")
                cancelPending(isOpen = true)
                return
            }
            if (back.success) {
                processResult(back)
                return
            }
            // Token expiry, busy and timeout replies retry with the same card; any other error
            // closes the socket, reports the message and restarts from card search.
            if (isTokenExpired(back.msg) || isBusy(back.msg) || isOutTime(back.msg)) {
                cancelPending(isOpen = true)
                return
            }
            SocketManager.closeSocket()
            sendStatus(StatusCode.READCARD_FAILE.code, "" + back.msg)
            onRetry()
        } catch (e: Exception) {
            LogUtils.e(tag, "" + e.message)
            sendStatus(StatusCode.READCARD_READING.code, "")
            cancelPending(isOpen = true)
        }
    }

    override fun onSectorRead(mode: Int) {
        var resultByte: ByteArray? = null
        LogUtils.i(tag, "nfcReadMsg")
        if (!readingData) return
        // Modes 3 to 6 select entries 0 to 3 of CMD_READ_DATA; any other mode throws an index
        // error.
        val byt = NFcCmd.CMD_READ_DATA[mode - 3]
        var recData: ByteArray?
        var i = 0
        while (true) {
            if (i >= byt.size || !readingData) {
                recData = resultByte
                break
            }
            // The reply to command 0 is only checked for null and never kept; data collection
            // begins with command 1.
            recData = serialTransport.sendApdu(byt[i], 700)
            if (recData == null) {
                readingData = false
                break
            }
            if (i == 1) {
                // An all-zero block means the card holds no fingerprint data
                if (mode == 6 && BytesUtils.isByteArrayAllZero(recData)) {
                    break
                } else {
                    resultByte = recData
                }
            } else if (i > 1) {
                if (resultByte != null) {
                    // Later blocks are appended in order; with three commands the result is block
                    // 1 followed by block 2.
                    resultByte = resultByte.plus(recData)
                } else {
                    resultByte = null
                }
            }
            i++
        }
        // Each mode stores into its own field; a null recData also clears any earlier value for
        // that sector.
        when (mode) {
            3 -> sector3Data = recData
            4 -> sector4Data = recData
            5 -> sector5Data = recData
            6 -> fingerprintData = recData
        }
        // A null result, from a failed command or from stopping before block 1, is reported as a
        // local failure and retried with the same card.
        if (recData == null) {
            sendStatus(StatusCode.READCARD_READING.code, "本地通讯失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
            cancelPending(isOpen = true)
        }
    }

    override fun sendAPDUWithReturn(order: ByteArray, waitTime: Int): ByteArray? {
        // Passes the order straight to the transport's raw frame call, forwarding the wait time
        // unchanged.
        return serialTransport.sendFrame(order, waitTime)
    }

    override fun readCardStop() {
        try {
            LogUtils.i(tag, "")
            // Setting idle makes the poll loop and the retry paths return at their next check.
            idle = true
            SocketManager.closeSocket()
            sendStatus(StatusCode.READCARD_READING.code, "读卡关闭成功")
            if (pendingFuture != null) {
                if (!pendingFuture!!.isDone) {
                    pendingFuture!!.cancel(true)
                }
            }
            // Clearing the listener also makes closeDevice return early until startReading sets a
            // new one.
            readCardListener = null
        } catch (e: Exception) {
        }
    }

    override fun readCardReleaseDestory() {
        try {
            // Cleared first so that any later cancelPending reports that there is no serial
            // interface instead of polling a closed port.
            Constant.OPEN_SERIALPORT = false
            serialTransport.close()
        } catch (e: Exception) {
        }
    }

    fun processResult(bean: RepSocketData?) {
        LogUtils.i(tag, "当前解码进度===========================3===========================")
        try {
            // Uses the same three-byte head and one-byte tail strip as handleRepData.
            val subData = ByteArray(bean!!.data!!.size - 4)
            System.arraycopy(bean.data!!, 3, subData, 0, subData.size)
            serialTransport.sendApdu(subData) ?: run {
                sendStatus(StatusCode.READCARD_READING.code, "本地通信失败3,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(isOpen = true)
                return
            }
            // onSectorRead checks this flag before and during each read, so it has to be set
            // before sectors are requested.
            readingData = true
            // The global flag chooses between reading sectors in stages and reading them all in
            // one pass.
            if (!Constant.isOneReadAllCardData) {
                readSectorsFirstTime()
            } else {
                readAllSectors()
            }
        } catch (e: Exception) {
            LogUtils.e(tag, "" + e.message)
            sendStatus(StatusCode.READCARD_READING.code, "")
            cancelPending(isOpen = true)
        }
    }

    /**
     * keepData false runs a full card search; true reuses the uuid and start time from the last
     * search.
     */
    inner class CardPollTask(val keepData: Boolean) : Runnable {
        override fun run() {
            try {
                if (!keepData) {
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    fingerprintData = null
                    LogUtils.i("readcard", "寻卡之前再发送一个退出透传模式指令")
                    // Sent again before each search, because a retry may leave the reader in
                    // passthrough mode.
                    serialTransport.sendFrame(byteArrayOf(), 100)
                    sendStatus(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                    var mls = SystemClock.elapsedRealtime()
                    LogUtils.i("readcard", "开始等待寻卡数据------> ")
                    var cardData: ByteArray? = serialTransport.readFrame(150)
                    // A frame under 12 bytes is too short to hold the type byte and the 8-byte
                    // uuid, so reading continues in 150 ms slices.
                    while (cardData == null || cardData.size < 12) {
                        if (idle) return
                        // A closed port ends the search with a failure and a full restart, not an
                        // endless wait.
                        if (!serialTransport.serialHelper.isOpen) {
                            sendStatus(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                            sendStatus(StatusCode.READCARD_FAILE.code, "" + StatusCode.USB_NOREADCARD_CODE.code)
                            onRetry()
                            return
                        }
                        // Only resets a 5-second marker for logging; it does not limit how long
                        // the search waits.
                        if (SystemClock.elapsedRealtime() - mls > 5000) {
                            mls = SystemClock.elapsedRealtime()
                            LogUtils.i("readcard", "")
                        }
                        cardData = serialTransport.readFrame(150)
                    }
                    sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                    // Byte 3 gives the card type; 10 is an ID card
                    if ((cardData[3].toInt() and 0xff) != 10) {
                        LogUtils.i("readcard", "寻到其他卡，交由上位机自己处理------> ")
                        // A card that is not an ID card ends the cycle: idle is set, and the raw
                        // frame goes to the listener through the handler.
                        handler.post {
                            idle = true
                            if (readCardListener != null) readCardListener!!.onAPDUFindCardSuccess(cardData)
                        }
                        return
                    }
                    startTime = SystemClock.elapsedRealtime()
                    LogUtils.i("readcard", "寻到身份证，发送进入透传模式------> ")
                    serialTransport.sendFrame(byteArrayOf(), 100)
                    // Bytes 4 to 11 of the frame are the card uuid, stored as hex and used for the
                    // cache check below.
                    val uuidData = cardData.copyOfRange(4, 12)
                    uuid = BytesUtils.bytesToHexString(uuidData)
                    LogUtils.i(tag, "uuidData： $uuid")
                    sendStatus(StatusCode.READCARD_START.code, "")
                }
                // With the local cache on, the same uuid reuses the previous result, records the
                // elapsed time and restarts without touching the socket.
                if (Constant.isOpenLocalCache && idCardData?.uuid == uuid) {
                    idCardData?.distime = SystemClock.elapsedRealtime() - startTime
                    sendStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                    handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_IMG)
                    onRetry()
                    return
                }
                idCardData = null
                // readStatus counts connects since the last onRetry: values 0 to 3 connect, so
                // four attempts are made, and the fifth run reports a socket failure and restarts.
                if (readStatus > 3) {
                    LogUtils.e("readcard", "")
                    sendStatus(StatusCode.READCARD_FAILE.code, "" + StatusCode.SOCKET_SYS_CODE.code)
                    onRetry()
                } else {
                    readStatus++
                    LogUtils.i(tag, "")
                    // This object is passed as the socket listener, so replies come back through
                    // its callbacks.
                    SocketManager.connect(this@CkSerialCardReader)
                }
            } catch (e: Exception) {
                // Any error in the task is reported with its message and restarts from card
                // search.
                sendStatus(StatusCode.READCARD_FAILE.code, "" + e.message)
                LogUtils.e(tag, "" + e.message)
                onRetry()
            }
        }
    }
}
