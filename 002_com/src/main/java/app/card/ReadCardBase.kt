/*
 * Gathers raw card sector data, sends it over a socket or HTTP connection to a decoding server,
 * and reports progress and results to a ReadCardListener on the main thread. Device-specific
 * subclasses fill the sector buffers through onSectorRead and hook onTokenValid, onRetry,
 * onReadSuccess and cancelPending. This base supplies the shared flow: onSocketOK checks the
 * login, and the read then goes through decodeByServer for a prepared request, through
 * readAllSectors and sendCombinedData for one merged packet, or through readSectorsFirstTime,
 * which uploads each sector and finishes in readFingerprint. Every path ends in handleIdCard or
 * cancelPending, and listener calls go only through the main-looper handler. The readingData flag
 * is shared by all these steps: any step can clear it to stop the remaining sector work, and
 * delayed socket messages act as watchdogs that close the socket if a blocking read runs too long.
 */
package app.card

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.nfc.Tag
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import card.serial.io.ApduCodec
import app.idcard.socket.ReaderRequestBuilder
import app.idcard.socket.SocketManager
import com.vallerex.bean.TalvaDexData
import com.vallerex.bean.IdCardData
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.NetType
import com.vallerex.enums.StatusCode
import com.vallerex.jni.NativeUtils
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.local.nfc.bank.PBOCUtil
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.ImageUtil
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * 读卡基类：服务器解码、扇区数据上传及主线程状态回调
 */
open class ReadCardBase: CardReader, SocketDataListener, PBOCUtil.TransceiveApdu {

    /**
     * Log tag for sendStatus; the fallback name is used when the runtime class has no simple name.
     */
    val tag = ReadCardBase::class.simpleName ?: "ReadCardParent"
    var readCardListener: ReadCardListener? = null
    var context: Context? = null
    var idCardData: IdCardData? = null
    @Volatile var readStatus = 0
    /**
     * Logged by decodeByServer and copied into every decoded IdCardData by handleIdCard.
     */
    var dn: String = ""
    /**
     * Copied into the IdCardData in non-async mode, and passed to onReadICCardSuccess when
     * MSG_UPDATE_NFC is handled.
     */
    var uuid: String = ""
    var icCardType: Int = 0
    /**
     * Complete request text that decodeByServer sends as it is; when null or empty, decodeByServer
     * returns without sending or reporting anything.
     */
    var pendingRequest: String? = ""

    /**
     * handleIdCard stores elapsedRealtime minus this value as distime, and the passport log uses
     * the same base. It therefore only gives a real duration once it is set at the start of a
     * read.
     */
    @Volatile
    var startTime = 0L
    @Volatile
    var retryCount = 0
    // Its thread ends after a minute idle, so a reader dropped for a new one leaves none behind.
    val executor: ExecutorService = ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, LinkedBlockingQueue()).apply { allowCoreThreadTimeOut(true) }
    @Volatile
    var pendingFuture: Future<*>? = null
    @Volatile
    var autoRetry = false
    // 扇区数据缓存
    @Volatile
    var sector3Data: ByteArray? = null
    @Volatile
    var sector4Data: ByteArray? = null
    @Volatile
    var sector5Data: ByteArray? = null
    /**
     * Sector 6 slot. Unlike sectors 3 to 5, a non-empty all-zero array counts as ready, and the
     * merged packet and readFingerprint then take their no-fingerprint branch.
     */
    @Volatile
    var fingerprintData: ByteArray? = null
    /**
     * Run flag for the sector work. A failed step clears it, every later read or upload checks it
     * first, and sendCombinedData returns at once when it is false. readSectorsFirstTime does not
     * set it, so its caller must set it to true before calling it.
     */
    @Volatile
    var readingData = false

    /**
     * Set back to true at the end of a read, instead of calling onRetry, when autoRetry is on.
     */
    @Volatile
    var idle = true
    var intent: Intent? = null
    var nfcTag: Tag? = null
    /**
     * Stamped in handleIdCard just before the socket is closed.
     */
    var readStartTime = 0L
    /**
     * Stamped each time the login check in onSocketOK passes.
     */
    var socketStartTime = 0L

    /**
     * Selects whether MSG_UPDATE_IMG delivers passportData or idCardData to the listener.
     */
    @Volatile
    var isPassport = false
    var documentNumber =""
    var dateOfBirth = ""
    var dateOfExpiry = ""
    var canNumber = ""
    /**
     * Its image bytes are decoded into headBitmap on the main thread when MSG_UPDATE_IMG is
     * handled.
     */
    var passportData: TalvaDexData? = null

    init {
        // 取一次开机时间（结果未使用）
        SystemClock.elapsedRealtime()
    }

    /**
     * Built with this object as its TransceiveApdu, so its APDU exchanges go through this class's
     * transceive.
     */
    val pbocUtil = PBOCUtil(this)

    override fun transceive(data: ByteArray): ByteArray {
        return byteArrayOf()
    }

    /**
     * Like the other read entry points below, this forwards to CardReader.CardReaderDefaults;
     * device readers override them to add their own transport.
     */
    override fun init(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        CardReader.CardReaderDefaults.init(context, appid, ip, initListener)
    }

    /**
     * The device-control overrides from here on have empty bodies, so on a plain ReadCardBase they
     * do nothing and isConnected reports false.
     */
    override fun initDevice2() {

    }

    override fun closeDevice() {

    }

    override fun powerOn() {

    }

    override fun getBLEVoltage(callBack: (String) -> Unit) {

    }

    override fun changeBleName(name: String, callBack: (Boolean, String) -> Unit) {

    }

    override fun isConnected(): Boolean {
        return false
    }

    override fun resetReader() {

    }

    override fun initWithDevice(
        context: Context,
        appid: String,
        device: File,
        baudrate: Int,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        CardReader.CardReaderDefaults.initWithDevice(context, appid, device, ip, initListener)
    }

    override fun closeOrOpenAutoFindCard(enable: Boolean) {

    }

    override fun startReading(context: Context, readCardListener: ReadCardListener) {
        CardReader.CardReaderDefaults.startReading(context, readCardListener)
    }

    override fun readCardWithIntent(
        context: Context,
        intent: Intent,
        readCardListener: ReadCardListener
    ) {
        CardReader.CardReaderDefaults.readCardWithIntent(context, intent, readCardListener)
    }

    override fun readCardWithTag(
        context: Context,
        tag: Tag,
        readCardListener: ReadCardListener
    ) {
        CardReader.CardReaderDefaults.readCardWithTag(context, tag, readCardListener)
    }

    override fun readPassportWithIntent(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        CardReader.CardReaderDefaults.readPassportWithIntent(context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
    }

    override fun readPassportWithTag(
        context: Context,
        tag: Tag,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        CardReader.CardReaderDefaults.readPassportWithTag(context, tag, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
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

    override fun readCard(context: Context, readCardListener: ReadCardListener) {
        CardReader.CardReaderDefaults.readCard(context, readCardListener)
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

    override fun checkFP(value: Byte, time: Long) {

    }

    // 移除所有待处理的消息，子类可重写
    open fun cancelPending(force: Boolean) {
        // Drops every queued message of this handler, including armed socket watchdogs and status
        // updates not yet delivered; the base ignores force.
        handler.removeCallbacksAndMessages(null)
    }

    open fun clearPendingMessages() {
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Called at the end of each read when autoRetry is false.
     */
    open fun onRetry() {}

    /**
     * Runs two blocking USB HID exchanges, each reading a 64-byte reply. First it searches for an
     * M1 card and checks the first two reply bytes against cmd_ic_OK. Then it writes 0x20 followed
     * by the key. Each failure posts its status codes and returns false. When Constant.OPEN_USB is
     * off, it fails at once without touching the device.
     */
    open fun authenticateM1Key(keyArray: ByteArray): Boolean {
        if (!Constant.OPEN_USB) {
            sendStatus(StatusCode.M1_PSW_FAIL.code, StatusCode.USB_NOINTERFACE_CODE.msg)
            return false
        }
        // 查找的M1的卡
        UsbHidDevice.instance.usbWriteMsg(LocalCmd.Cmd_ic)
        val response1 = UsbHidDevice.instance.usbReadMsg(64)
        if (response1 == null ||
            response1[0] != LocalCmd.Cmd_ic_OK[0] ||
            response1[1] != LocalCmd.Cmd_ic_OK[1]
        ) {
            sendStatus(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
            sendStatus(StatusCode.M1_PSW_FAIL.code, StatusCode.M1_PSW_FAIL.msg)
            sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.FIND_CARD_FAIL.msg)
            return false
        } else {
            // 发送成功，寻到卡
            sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
        }
        // 发送M1卡的密钥
        UsbHidDevice.instance.usbWriteMsg(byteArrayOf(0x20) + keyArray)
        val response2 = UsbHidDevice.instance.usbReadMsg(64)
        // The key is accepted only when the reply echoes the 0x20 command byte followed by a 0x00
        // status byte.
        if (response2 == null || response2[0] != 0x20.toByte() || response2[1] != 0x00.toByte()) {
            LogUtils.e("密钥返回：" + BytesUtils.bytesToHexString(response2))
            sendStatus(StatusCode.M1_PSW_FAIL.code, StatusCode.M1_PSW_FAIL.msg)
            sendStatus(StatusCode.READCARD_FAILE.code, "密钥错误")
            return false
        }
        return true
    }

    /**
     * Connection and write errors report "retrying" and cancel pending messages; a read error
     * below only reports its status.
     */
    override fun onSocketError(type: Int) {
        sendStatus(StatusCode.READCARD_READING.code, "服务连接失败,重试中")
        cancelPending(true)
    }

    override fun onSocketWriteError() {
        sendStatus(StatusCode.READCARD_READING.code, "socket写入失败,重试中")
        cancelPending(true)
    }

    override fun onSocketReadError() {
        sendStatus(StatusCode.READCARD_READING.code, "socket读取失败")
    }

    /**
     * On either kind of read, a passing login check stamps socketStartTime and hands over to
     * onTokenValid. A failing check closes the socket, reports the failure with the login message,
     * and then retries or goes idle depending on autoRetry.
     */
    override fun onSocketOK() {
        if (isPassport) {
            socketStartTime = SystemClock.elapsedRealtime()
            // 检查登录状态
            val (loginOk, loginMsg) = checkLogin()
            if (loginOk) {
                socketStartTime = SystemClock.elapsedRealtime()
                onTokenValid()
            } else {
                SocketManager.closeSocket()
                sendStatus(StatusCode.READCARD_FAILE.code, "读卡失败，$loginMsg")
                if (!autoRetry) {
                    onRetry()
                } else {
                    idle = true
                }
            }
        } else {
            // 检查登录状态
            val (loginOk, loginMsg) = checkLogin()
            if (loginOk) {
                socketStartTime = SystemClock.elapsedRealtime()
                onTokenValid()
            } else {
                SocketManager.closeSocket()
                sendStatus(StatusCode.READCARD_FAILE.code, "读卡失败，$loginMsg")
                if (!autoRetry) {
                    onRetry()
                } else {
                    idle = true
                }
            }
        }
    }

    /**
     * 检查登录状态
     * @return Pair<Boolean, String> - Boolean: 是否登录成功, String: 错误信息
     */
    fun checkLogin(): Pair<Boolean, String> {
        if (SpManager.token.isNullOrEmpty()) {
            SocketManager.sendMessage(ReaderRequestBuilder.buildLoginJson(SpManager.deviceId))
            return SocketManager.login()
        } else {
            return Pair(true, "")
        }
    }

    // 登录成功后的回调，子类可重写
    open fun onTokenValid() {

    }

    /**
     * 服务器解码：发送 pendingRequest 并处理返回结果
     */
    fun decodeByServer() {
        try {
            LogUtils.i("readcard","当前解码进度===========================0===========================")
            LogUtils.i("readcard", "DN: $dn")
            if (TextUtils.isEmpty(pendingRequest)) {
                return
            }
            LogUtils.i("readcard","当前解码进度===========================1===========================")
            val request = pendingRequest!!
            SocketManager.sendMessage(request)
            // Watchdog: if readDnInfo has not returned within 2000 ms, the handler closes the
            // socket from the main thread.
            handler.sendEmptyMessageDelayed(HandlerCode.MSG_UPDATE_SOCKET, 2000)
            val readerRepSocketData = SocketManager.readDnInfo()
            // Disarmed as soon as the read returns, so a timely answer is never followed by a
            // socket close.
            handler.removeMessages(HandlerCode.MSG_UPDATE_SOCKET)
            if (readerRepSocketData == null) {
                LogUtils.i("readcard", "---------------------------服务器  解码异常:1")
                sendStatus(StatusCode.READCARD_READING.code, "服务器解码异常，重试中")
                cancelPending(true)
                return
            }
            // A response carrying an idCard goes straight to handleIdCard, whatever its success
            // flag says; a successful response without one goes to handleRepData.
            if (readerRepSocketData.idCard != null) {
                handleIdCard(readerRepSocketData.idCard)
            } else if (!readerRepSocketData.success) {
                // Expired-token, busy and timeout messages only cancel pending work, with no
                // socket close and no failure status. Any other failure message ends the read with
                // a failure.
                if ( isTokenExpired(readerRepSocketData.msg)// Token过期
                    || isBusy(readerRepSocketData.msg) // 排队
                    || isOutTime(readerRepSocketData.msg)) { //超时了
                    cancelPending(true)
                } else {
                    SocketManager.closeSocket()
                    sendStatus(StatusCode.READCARD_FAILE.code, "读卡失败，" + readerRepSocketData.msg)
                    if (!autoRetry) {
                        onRetry()
                    } else {
                        idle = true
                    }
                }
            } else {
                handleRepData(readerRepSocketData)
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:1")
            sendStatus(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            cancelPending(true)
        }
    }
    /**
     * Hook for successful server responses that carry no idCard; it is empty in the base.
     */
    open fun handleRepData(data: RepSocketData?){}

    /** 读取全部扇区数据，数据齐全时直接合并发送 */
    fun readAllSectors() {
        // 确定当前状态是否可以直接发数据了
        if (isSectorReady(3) && isSectorReady(4) && isSectorReady(5) && isSectorReady(6)) {
            sendCombinedData()
            return
        }
        val reset = ReaderRequestBuilder.encodeCommandToJson(LocalCmd.Cmd_RESET_SAM, "RESET")
        SocketManager.sendMessage(reset!!)
        readingData = true
        LogUtils.e("----全扇区读卡数据----")
        val startSearchCardTime = SystemClock.elapsedRealtime()

        // 统计信息
        var totalTime: Long = 0
        // totalTime adds up the duration of each sector read; here only the total is logged.
        var maxTime: Long = 0
        if (readingData && !isSectorReady(3)) { // 1. 读取3扇区
            onSectorRead(3)
            totalTime += (SystemClock.elapsedRealtime() - startSearchCardTime)
            maxTime = max(maxTime, SystemClock.elapsedRealtime() - startSearchCardTime)
            LogUtils.e("11扇区耗时 " + (SystemClock.elapsedRealtime() - startSearchCardTime))
        }
        if (readingData && !isSectorReady(4)) { // 2. 读取4扇区
            val tempTime = SystemClock.elapsedRealtime()
            onSectorRead(4)
            totalTime += (SystemClock.elapsedRealtime() - tempTime)
            maxTime = max(maxTime, SystemClock.elapsedRealtime() - tempTime)
            LogUtils.e("12扇区耗时 " + (SystemClock.elapsedRealtime() - tempTime))
        }
        if (readingData && !isSectorReady(5)) { // 3. 读取5扇区
            val tempTime = SystemClock.elapsedRealtime()
            onSectorRead(5)
            totalTime += (SystemClock.elapsedRealtime() - tempTime)
            maxTime = max(maxTime, SystemClock.elapsedRealtime() - tempTime)
            LogUtils.e("13扇区耗时 " + (SystemClock.elapsedRealtime() - tempTime))
        }
        if (readingData && !isSectorReady(6)) { // 4. 读取6扇区
            val tempTime = SystemClock.elapsedRealtime()
            onSectorRead(6)
            totalTime += (SystemClock.elapsedRealtime() - tempTime)
            max(maxTime, SystemClock.elapsedRealtime() - tempTime)
            LogUtils.e("21扇区耗时 " + (SystemClock.elapsedRealtime() - tempTime))
        }

        // 统一统计读卡时间
        LogUtils.e("读扇区总耗时 " + totalTime)
        // A run that still has readingData set sends the merged packet once all four sectors are
        // ready, and otherwise ends by cancelling pending messages.
        if (readingData) {
            if (isSectorReady(3) && isSectorReady(4) && isSectorReady(5) && isSectorReady(6)) {
                sendCombinedData()
            } else {
                cancelPending(true)
            }
            return
        }
    }

    /**
     * 第一次进入时读取扇区数据，并逐个扇区发送到服务器
     */
    fun readSectorsFirstTime() {
        LogUtils.e("第一次进入，直接先读取四个扇区数据")
        val startSearchCardTime = SystemClock.elapsedRealtime()

        // 统计信息
        var totalTime: Long = 0
        var maxTime: Long = 0
        if (readingData && !isSectorReady(3)) { // 1. 读取3扇区
            onSectorRead(3)
            totalTime += (SystemClock.elapsedRealtime() - startSearchCardTime)
            maxTime = max(maxTime, SystemClock.elapsedRealtime() - startSearchCardTime)
            LogUtils.e("11扇区耗时 " + (SystemClock.elapsedRealtime() - startSearchCardTime))
        }
        if (readingData && !isSectorReady(4)) { // 2. 读取4扇区
            val tempTime = SystemClock.elapsedRealtime()
            onSectorRead(4)
            totalTime += (SystemClock.elapsedRealtime() - tempTime)
            maxTime = max(maxTime, SystemClock.elapsedRealtime() - tempTime)
            LogUtils.e("12扇区耗时 " + (SystemClock.elapsedRealtime() - tempTime))
        }
        if (readingData && !isSectorReady(5)) { // 3. 读取5扇区
            val tempTime = SystemClock.elapsedRealtime()
            onSectorRead(5)
            totalTime += (SystemClock.elapsedRealtime() - tempTime)
            maxTime = max(maxTime, SystemClock.elapsedRealtime() - tempTime)
            LogUtils.e("13扇区耗时 " + (SystemClock.elapsedRealtime() - tempTime))
        }
        if (readingData && !isSectorReady(6)) { // 4. 读取6扇区
            val tempTime = SystemClock.elapsedRealtime()
            onSectorRead(6)
            totalTime += (SystemClock.elapsedRealtime() - tempTime)
            maxTime = max(maxTime, SystemClock.elapsedRealtime() - tempTime)
            LogUtils.e("21扇区耗时 " + (SystemClock.elapsedRealtime() - tempTime))
        }

        // 统一统计读卡时间
        LogUtils.e("读扇区总耗时 " + totalTime)
        // Example: reads of 120, 400, 90 and 100 ms give maxTime 400, which exceeds 360, so
        // nothing is uploaded and pending work is cancelled.
        if (readingData && maxTime > 360) { // 单个扇区耗时过长
            cancelPending(true)
            return
        }

        // 9. 循环处理每个扇区
        for (readSQData in 3..6) {
            if (!readingData) {
                break
            }
            LogUtils.i("readcard","当前解码进度===========================" +
                    " readSQData: " + readSQData +
                    " ======= readData: " + readingData +" ====================")
            // 10. 读取扇区数据（如果尚未读取）
            if (!isSectorReady(readSQData) ) {
                onSectorRead(readSQData)
            }

            // 11. 构建并发送socket命令
            if (readingData) {
                LogUtils.i("readcard","当前解码进度===========================" + (readSQData + 1) + "===========================")
                try {
                    if (readingData) {
                        // 1. 获取当前扇区的数据
                        var readDataVal: ByteArray? = null
                        // Local copies of the volatile fields, so the null and empty checks and
                        // the upload all see the same array even if another thread replaces the
                        // field.
                        val sector3Data = this.sector3Data
                        val sector4Data = this.sector4Data
                        val sector5Data = this.sector5Data
                        if (readSQData == 3 && sector3Data != null && sector3Data.isNotEmpty()) {
                            readDataVal = sector3Data
                        } else if (readSQData == 4 && sector4Data != null && sector4Data.isNotEmpty()) {
                            readDataVal = sector4Data
                        } else if (readSQData == 5 && sector5Data != null && sector5Data.isNotEmpty()) {
                            readDataVal = sector5Data
                        } else if (readSQData == 6) {
                            // A non-empty fingerprint buffer is sent by readFingerprint, which
                            // also fetches and handles the final card. Because 6 is the last
                            // index, the continue then ends the loop.
                            if (fingerprintData != null && fingerprintData!!.isNotEmpty()) {
                                readFingerprint()
                                continue
                            }
                        }
                        // A missing or all-zero sector stops the whole run and reports a retry
                        // status instead of uploading zeros.
                        if (BytesUtils.isByteArrayAllZero(readDataVal)) {
                            readingData = false
                            LogUtils.e("readcard", "---------------------------扇区数据为空或全0:" + (readSQData + 1))
                            sendStatus(StatusCode.READCARD_READING.code, "扇区数据为空或全0，重试中")
                        } else {
                            val dataSocketInfo =
                                ReadCardUtils.socketCmd(readSQData, readDataVal!!)
                            SocketManager.sendMessage(dataSocketInfo!!)
                            val (first, second) = SocketManager.readSocketInfo()
                            if (!first) { // 解码异常了
                                readingData = false
                                sendStatus(
                                    StatusCode.READCARD_READING.code,
                                    if (TextUtils.isEmpty(second)) "解码异常，重试中" else second
                                )
                            } else {
                                // Only an accepted upload moves on to the next sector; every other
                                // outcome falls through to cancelPending below.
                                continue
                            }
                        }
                        // Reached only after a failure in this iteration, because each success
                        // path has already continued.
                        cancelPending(true)
                    }
                } catch (e: Exception) {
                    LogUtils.e("readcard", "---------------------------服务器解码异常:" + (readSQData + 1))
                    sendStatus(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
                    readingData = false
                    cancelPending(true)
                }
            }
        }
    }

    /**
     * Sectors 3 to 5 need both a non-zero buffer and the exact length from CMD_READ_LENGTH.
     * Example: a buffer one byte short of that length is not ready, even though it has data.
     * Indexes other than 3 to 6 are never ready.
     */
    fun isSectorReady(sectorIndex: Int): Boolean {
        val expectedLength = LocalCmd.CMD_READ_LENGTH[sectorIndex]
        return when (sectorIndex) {
            3 -> !BytesUtils.isByteArrayAllZero(sector3Data) && (sector3Data?.size == expectedLength)
            4 -> !BytesUtils.isByteArrayAllZero(sector4Data) && (sector4Data?.size == expectedLength)
            5 -> !BytesUtils.isByteArrayAllZero(sector5Data) && (sector5Data?.size == expectedLength)
            6 -> {
                (fingerprintData?.size == expectedLength) ||
                        (fingerprintData?.isNotEmpty() == true && BytesUtils.isByteArrayAllZero(fingerprintData))
            }
            else -> false
        }
    }

    /**
     * Subclass hook that reads one sector into its buffer. The callers only see the outcome
     * through the sector fields and readingData.
     */
    open fun onSectorRead(sector: Int) {

    }

    /**
     * With no fingerprint (all-zero), this sends command 7 with an empty payload and waits for the
     * final card under a 3000 ms watchdog. With a fingerprint, it sends command 6 with the bytes.
     * Every path passes the resulting card, null included, to handleIdCard, or cancels pending
     * work on error.
     */
    fun readFingerprint() {
        try {
            if (BytesUtils.isByteArrayAllZero(fingerprintData)){
                LogUtils.i("readcard", "无指纹信息 -- ")
                // 没有指纹数据
                val dataSocketInfo = ReadCardUtils.socketCmd(7, ByteArray(0))
                SocketManager.sendMessage(dataSocketInfo!!)
                handler.sendEmptyMessageDelayed(HandlerCode.MSG_UPDATE_SOCKET_LAST, 3000)
                val idCard = SocketManager.readLastCard()
                handler.removeMessages(HandlerCode.MSG_UPDATE_SOCKET_LAST)
                handleIdCard(idCard)
                return
            }
            // 有指纹数据的流程
            val dataSocketInfo = ReadCardUtils.socketCmd(6, fingerprintData!!)
            SocketManager.sendMessage(dataSocketInfo!!)
            handler.sendEmptyMessageDelayed(HandlerCode.MSG_UPDATE_SOCKET_LAST, 3000)
            // Over HTTP_S a single readLastCard returns the result. Over a socket, the fingerprint
            // upload is first acknowledged through readSocketInfo, and the card is then read
            // separately.
            val idCard = if (SocketManager.netType == NetType.HTTP_S) {
                SocketManager.readLastCard()
            } else { // socket发的包
                val (first, second) = SocketManager.readSocketInfo()
                handler.removeMessages(HandlerCode.MSG_UPDATE_SOCKET_LAST)
                if (!first) { // 解析出错
                    LogUtils.i("readcard", "---------------------------服务器  解码异常:7 ")
                    sendStatus(
                        StatusCode.READCARD_READING.code,
                        second ?: "解码异常，重试中"
                    )
                    cancelPending(true)
                    return
                }
                // Re-armed so the second blocking read gets its own full 3000 ms after the
                // acknowledgement.
                handler.sendEmptyMessageDelayed(HandlerCode.MSG_UPDATE_SOCKET_LAST, 3000)
                SocketManager.readLastCard()
            }
            handler.removeMessages(HandlerCode.MSG_UPDATE_SOCKET_LAST)
            handleIdCard(idCard)
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常: 7")
            sendStatus(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            // Disarms the watchdog on error, since an exception may skip the normal removal.
            handler.removeMessages(HandlerCode.MSG_UPDATE_SOCKET_LAST)
            cancelPending(true)
        }
    }

    /**
     * Builds one packet laid out as: a two-byte prefix; the encoded lengths of sectors 3, 4 and 5;
     * the fingerprint length, or two zero bytes when there is no fingerprint; the sector bytes;
     * the fingerprint bytes when present; and finally an XOR checksum. Sectors 3 to 5 must be
     * non-null, otherwise the !! throws and the catch cancels pending work.
     */
    fun sendCombinedData() {
        if (!readingData) {
            return
        }
        try {
            // 3. 合并所有扇区数据
            val fingerprintIsEmpty = BytesUtils.isByteArrayAllZero(fingerprintData)
            var result = byteArrayOf(-69, -69) // BB BB 作为前缀
            result += ApduCodec.encodeLength(sector3Data!!.size) // 扇区3长度
            result += ApduCodec.encodeLength(sector4Data!!.size) // 扇区4长度
            result += ApduCodec.encodeLength(sector5Data!!.size) // 扇区5长度
            // 6. 添加指纹长度（如果有指纹数据）
            if (!fingerprintIsEmpty) {
                result += ApduCodec.encodeLength(fingerprintData!!.size) // 指纹数据长度
            } else {
                LogUtils.i("readcard", "无指纹信息 -- ")
                result += byteArrayOf(0x00, 0x00) // 两个字节的0x00
            }
            result += sector3Data!! // 扇区3数据
            result += sector4Data!! // 扇区4数据
            result += sector5Data!! // 扇区5数据
            // 9. 添加指纹数据（如果有指纹数据）
            if (!fingerprintIsEmpty) {
                result += fingerprintData!! // 指纹数据
            }
            // 11. 计算并添加XOR校验和
            val xorChecksum = ApduCodec.xorChecksum(result) // 校验和
            // The checksum is computed over everything built so far, so it also covers the prefix
            // and the length fields.
            result += xorChecksum
            LogUtils.i(
                "readcard",
                "--- LastAllData --- 合并数据包发送 Len: " + result.size + ", 异或值：" + xorChecksum
            )
            // The packet is sent as command 8, and the reply is then handled exactly as in
            // readFingerprint: one read over HTTP_S, or an acknowledgement followed by the card
            // read over a socket.
            val dataSocketInfo = ReadCardUtils.socketCmd(8, result)
            SocketManager.sendMessage(dataSocketInfo!!)
            val idCard = if (SocketManager.netType == NetType.HTTP_S) {
                handler.sendEmptyMessageDelayed(HandlerCode.MSG_UPDATE_SOCKET_LAST, 2000)
                SocketManager.readLastCard()
            } else {
                handler.sendEmptyMessageDelayed(HandlerCode.MSG_UPDATE_SOCKET_LAST, 2000)
                val (first, second) = SocketManager.readSocketInfo()
                handler.removeMessages(HandlerCode.MSG_UPDATE_SOCKET_LAST)
                if (!first) {
                    LogUtils.i("readcard", "---------------------------服务器  解码异常:7 ")
                    sendStatus(
                        StatusCode.READCARD_READING.code,
                        second ?: "解码异常，重试中"
                    )
                    cancelPending(true)
                    return
                }
                // A fresh 3000 ms watchdog for the card read that follows the acknowledgement.
                handler.sendEmptyMessageDelayed(HandlerCode.MSG_UPDATE_SOCKET_LAST, 3000)
                SocketManager.readLastCard()
            }
            handler.removeMessages(HandlerCode.MSG_UPDATE_SOCKET_LAST)
            handleIdCard(idCard)
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常: 7")
            sendStatus(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            handler.removeMessages(HandlerCode.MSG_UPDATE_SOCKET_LAST)
            cancelPending(true)
        }
    }

    /**
     * A null card reports a retry status and cancels pending work. Otherwise the card gets dn and
     * distime; for example, startTime 10000 and a current time of 12350 give distime 2350 ms.
     * Async mode needs only a requestId, while sync mode builds the photo bitmap first. After
     * either mode, the read ends with onRetry or idle.
     */
    fun handleIdCard(idCard: IdCardData?) {
        try {
            if (idCard == null) {
                LogUtils.i("readcard", "---------------------------服务器解码异常:")
                sendStatus(StatusCode.READCARD_READING.code, "服务器解码异常,重试中")
                cancelPending(true)
                return
            }
            this.idCardData = idCard
            this.idCardData!!.dn = this.dn
            this.idCardData!!.distime = SystemClock.elapsedRealtime() - startTime
            // 异步模式
            if (Constant.isAsyn && NativeUtils.isKey()) {
                // 关闭连接
                readStartTime = SystemClock.elapsedRealtime()
                SocketManager.closeSocket()
                if (idCardData?.requestId.isNullOrEmpty()) { // 失败处理
                    idCardData = null
                    // 回调
                    sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                } else {
                    // 回调
                    sendStatus(
                        StatusCode.READCARD_SUCCESS.code,
                        StatusCode.READCARD_SUCCESS.msg
                    )
                    // 通过handler在主线程回调
                    val data = Bundle()
                    data.putBoolean("isSuccess", true)
                    data.putString("msg", StatusCode.READCARD_SUCCESS.msg)
                    data.putString("requestId", idCardData?.requestId?:"")
                    val msg = Message.obtain()
                    msg.what = HandlerCode.MSG_ASYN
                    msg.data = data
                    handler.sendMessage(msg)
                    // 回调接口
                    onReadSuccess()
                    LogUtils.i("readcard", "解码完成：")
                }
            } else { // 非异步模式
                this.idCardData!!.uuid = uuid
                // 通过图片长度，判断是否有图片

                val hasImage = this.idCardData!!.image?.isNotEmpty() == true
                if (hasImage) {
                    // The two server-decode image types turn the image bytes into a bitmap without
                    // local decoding; every other type decodes on the device.
                    val bitmap = if (Constant.decodeImageType == DecodeImageType.SERVER_DECODE ||
                        Constant.decodeImageType == DecodeImageType.SERVER_DECODE_FINGER
                    ) { // 后台已解码，不再解码
                        ImageUtil.getBitmapNoDecode(this.idCardData!!.image)
                    } else { // 端内解码
                        ImageUtil.getBitmap(this.idCardData!!.image)
                    }
                    this.idCardData!!.bitmap = bitmap
                } else {
                    this.idCardData!!.bitmap = null
                }
                // 关闭连接
                readStartTime = SystemClock.elapsedRealtime()
                SocketManager.closeSocket()
                // Example: with type SERVER_DECODE and an empty image, the bitmap is null and the
                // read fails with "photo parse error". With NO_IMAGE, the same empty image still
                // succeeds.
                if (Constant.decodeImageType != DecodeImageType.NO_IMAGE && this.idCardData?.bitmap == null) { // 失败处理
                    idCardData = null
                    // 回调
                    sendStatus(StatusCode.READCARD_FAILE.code, "读卡失败，照片解析错误")
                } else {
                    // 回调
                    sendStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                    if (idCardData != null && idCardData!!.fingerPrint.isNotEmpty()) {
                        idCardData?.fingerPrintData = ApduCodec.encodeFingerprint(idCardData!!.fingerPrint)
                    }
                    // 通过handler在主线程回调
                    handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_IMG)
                    // 回调接口
                    onReadSuccess()
                    LogUtils.i("readcard", "解码完成：")
                }
            }
            if (!autoRetry) {
                onRetry()
            } else {
                idle = true
            }
        } catch (e: Exception) {
            SocketManager.closeSocket()
            // The failure text ends with the code of SOCKET_SYS_CODE.
            sendStatus(StatusCode.READCARD_FAILE.code, "读卡失败" + StatusCode.SOCKET_SYS_CODE.code)
            if (!autoRetry) {
                onRetry()
            } else {
                idle = true
            }
        }
    }
    /** Runs [block] in a coroutine of the reader, on the main thread. */
    fun coLaunch(block: suspend kotlinx.coroutines.CoroutineScope.() -> Unit) = com.vallerex.extentions.RxLifeScope().launch(block)

    /**
     * Hook called once a successful result has been posted, from the thread that handled the card.
     */
    open fun onReadSuccess() {

    }

    /**
     * 发送状态信息
     */
    open fun sendStatus(handleCode: Int, stateMsg: String) {
        LogUtils.i(tag, "------------状态信息：$stateMsg")
        val msg = Message.obtain()
        msg.what = HandlerCode.MSG_UPDATE_STATE
        val data = Bundle()
        data.putInt("code", handleCode)
        data.putString("str", stateMsg)
        msg.data = data
        handler.sendMessage(msg)
    }

    override fun readCardStop() {

    }

    override fun readCardReleaseDestory() {

    }

    /**
     * Message what-codes shared by the posting methods and the handler callback.
     */
    object HandlerCode {
        const val MSG_UPDATE_IMG: Int = 1001
        const val MSG_UPDATE_SOCKET: Int = 1003
        const val MSG_UPDATE_SOCKET_LAST: Int = 1002
        const val MSG_UPDATE_NFC: Int = 1004
        const val MSG_UPDATE_STATE: Int = 1005
        const val MSG_ASYN: Int = 1006
    }

    /**
     * Bound to the main looper, so every listener call runs on the UI thread. The callback returns
     * true for every message, so unknown codes are consumed as well.
     */
    val handler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        when (msg.what) {
            HandlerCode.MSG_UPDATE_SOCKET,
            HandlerCode.MSG_UPDATE_SOCKET_LAST -> {
                // Both watchdog codes close the socket, which is how a blocking read that overran
                // its time is cut off.
                SocketManager.closeSocket()
            }

            HandlerCode.MSG_UPDATE_NFC -> {
                LogUtils.i("readcard", "ic寻卡成功：" + uuid)
                readCardListener?.onReadICCardSuccess(uuid, this@ReadCardBase.icCardType)
            }

            HandlerCode.MSG_UPDATE_IMG -> {
                if (isPassport) {
                    passportData?.let {
                        try {
                            val imageData = it.image
                            if (imageData != null) {
                                // Decodes the passport portrait on the main thread. A decode error
                                // is swallowed, headBitmap keeps its earlier value, and
                                // onReadPassportSuccess is still called.
                                it.headBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
                            }
                        } catch (e: Exception) {

                        }
                        LogUtils.i("STEPTIME","护照号：${it.documentNumber} ， 头像bitmap是否正常：${it.headBitmap != null}, " +
                                "总耗时：${SystemClock.elapsedRealtime() - startTime}ms")
                        readCardListener?.onReadPassportSuccess(it)
                    }
                } else {
                    idCardData?.let {
                        LogUtils.i("STEPTIME","证件号：${TurnsUtils.getIDCardShort(it.id)} ， 头像bitmap是否正常：${it.bitmap != null}, " +
                                        "指纹数据长度：${it.fingerPrint.size} , 总耗时：${it.distime}ms")
                        readCardListener?.onReadIDCardSuccess(it)
                        // After the main success callback, ReadCardUtils.idCardPhoto receives the
                        // same card and the same listener.
                        ReadCardUtils.idCardPhoto(it, readCardListener)
                    }
                }
            }

            HandlerCode.MSG_UPDATE_STATE -> {
                val code = msg.data.getInt("code")
                val str = msg.data.getString("str")
                readCardListener?.onReadCardState(code, str)
            }
            HandlerCode.MSG_ASYN -> {
                LogUtils.i("STEPTIME", "总耗时：" + idCardData?.distime + "ms")
                val isSuccess = msg.data.getBoolean("isSuccess")
                val msgStr = msg.data.getString("msg")
                val requestId = msg.data.getString("requestId")
                readCardListener?.onAsynResult(isSuccess, msgStr, requestId)
            }
        }
        true
    })

    /**
     * True when Constant.hardwareNumber starts with "F4".
     */
    fun isF4Hardware(): Boolean = Constant.hardwareNumber.startsWith("F4")

    override fun sendAPDUWithReturn(apdu: ByteArray, expectedLength: Int): ByteArray? {
        return null
    }
}
