/*
 * Reads passport fields through camera OCR after a socket login and reports progress to a
 * ReadCardListener. readCard stores the listener and calls startReading, which passes work to
 * scheduleReadTask on a single worker thread. That job either reuses a recent token by calling
 * onSocketOK directly, or clears the token and connects the socket with this object as its
 * SocketDataListener. onSocketOK logs in when no token is held, then posts CameraLauncher to the
 * main looper, and its OcrResultListener turns the scan JSON into passportData. Every status goes
 * through sendStatus as message 1005 on mainHandler, so listener callbacks always run on the main
 * thread.
 */
package nfc.passport.reader

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils

import cn.mtjsoft.ocr_android.ScanningManager
import cn.mtjsoft.ocr_android.config.Config
import cn.mtjsoft.ocr_android.enums.ScanTypeEnum
import cn.mtjsoft.ocr_android.interfaces.ScanResultListener

import com.vallerex.bean.TalvaDexData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils

import app.card.CardReader
import app.idcard.socket.ReaderRequestBuilder
import app.idcard.socket.SocketManager

import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class OcrPassportReader : SocketDataListener, CardReader {
    /**
     * Each new instance sets the shared Constant.READCARD_TYPE, so code elsewhere that reads it
     * sees the OCR passport type.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.OCR_PASSPORT
    }

    private val logTag = "OcrPassportManager"

    private lateinit var appContext: Context
    private var readCardListener: ReadCardListener? = null

    private var passportData: TalvaDexData? = null

    /**
     * One worker thread, so at most one connect or login job runs at a time, and scheduleReadTask
     * cancels the previous Future before it submits a new one. Its thread ends after a minute idle,
     * so a reader dropped for a new one leaves none behind.
     */
    private val executor = ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, LinkedBlockingQueue()).apply { allowCoreThreadTimeOut(true) }

    /**
     * Volatile because socket error callbacks and readCard can call scheduleReadTask from
     * different threads.
     */
    @Volatile
    private var pendingTask: Future<*>? = null

    @Volatile
    private var idle = true

    /**
     * Starts at 0, so the five-minute test in scheduleReadTask fails on the first run and always
     * forces a fresh connect.
     */
    private var lastSocketOkTime = 0L

    /** Connection errors of the current read; startReading resets it. */
    private var connectErrors = 0

    /**
     * The callback returns false, so by Handler.Callback rules the Handler's own handleMessage
     * still runs after it.
     */
    private val mainHandler = Handler(Looper.getMainLooper()) { msg: Message ->
        when (msg.what) {
            1001 -> {
                // OCR finished; the result is handed to the listener
                passportData?.let { readCardListener?.onReadPassportSuccess(it) }
            }


            // Both codes only log and close the socket.
            1002,
            1003 -> {
                LogUtils.i(logTag, "读卡关闭")
                SocketManager.closeSocket()
            }
            // Message 1005 is built only by sendStatus, which always puts "str", so the non-null
            // assertion holds for those messages.
            1005 -> {
                val code = msg.data.getInt("code")
                val str = msg.data.getString("str")
                //回调状态信息
                readCardListener?.onReadCardState(code, str!!)
            }
        }
        false
    }

    /**
     * Keeps the application context and stores the socket address, SNH, appid and device id.
     */
    override fun init(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        // Stores the application context rather than the caller's, and CameraLauncher later opens
        // the camera activity with it.
        this.appContext = context.applicationContext
        val deviceId = DevicesUtils.getDeviceId(context)
        // An empty device id fails init before anything is stored.
        if (TextUtils.isEmpty(deviceId)) {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        // The address is replaced only when both ip and port are given; otherwise the stored
        // values stay.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        // An empty token forces the next onSocketOK to send a login.
        SpManager.token = ""
        // For example, appid "a1" and device id "d9" give SNH "a1&nfc&d9".
        Constant.SNH = appid + "&nfc&" + deviceId
        SpManager.SNH = Constant.SNH
        SpManager.appid = appid
        SpManager.deviceId = deviceId
        initListener.onResponse(StatusCode.ININ_OK.code)
    }

    override fun readPassportWithIntent(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        super.readPassportWithIntent(context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
        this.readCardListener = readCardListener
        // Only exceptions thrown synchronously reach this catch; failures inside the worker job
        // are reported through sendStatus.
        try {
            startReading()
        } catch (e: Exception) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
        }
    }


    override fun onSocketError(type: Int) {
        // Each socket error reports a reading status and schedules another attempt with
        // triggerImmediate set; after three such retries of one read, the read fails.
        if (++connectErrors > 3) {
            sendStatus(StatusCode.READCARD_FAILE.code, "" + StatusCode.SOCKET_SYS_CODE.code)
            return
        }
        sendStatus(StatusCode.READCARD_READING.code, "socket异常,重试中")
        scheduleReadTask(true)
    }

    override fun onSocketWriteError() {
        sendStatus(StatusCode.READCARD_READING.code, "socket写入异常,重试中")
        scheduleReadTask(true)
    }

    override fun onSocketReadError() {
        sendStatus(StatusCode.READCARD_READING.code, "socket读取异常")
        scheduleReadTask(true)
    }

    override fun onSocketOK() {
        // isLogin pairs a success flag with a message; when a token is saved, login is skipped and
        // counted as a success.
        val isLogin = if (SpManager.token.isEmpty()) {
            SocketManager.sendMessage(
                ReaderRequestBuilder.buildLoginJson(
                    SpManager.deviceId,
                    ""
                )
            )
            SocketManager.login()
        } else {
            Pair(true, "")
        }
        if (isLogin.first) {
            // Recorded so scheduleReadTask can reuse the token within five minutes.
            lastSocketOkTime = System.currentTimeMillis()
            // Posted to the main looper because onSocketOK may run on the worker or socket thread.
            mainHandler.post(CameraLauncher(this))
        } else {
            // Login failed, close socket
            SocketManager.closeSocket()
            sendStatus(StatusCode.READCARD_FAILE.code, "失败，" + isLogin.second)
        }
    }


    /**
     * Holds the reader so the nested listener can reach its private passportData, mainHandler and
     * sendStatus.
     */
    private class CameraLauncher(val reader: OcrPassportReader) : Runnable {
        override fun run() {
            ScanningManager.getInstance().openCamera1Activity(
                    reader.appContext,
                    Config(
                            false,
                            ScanTypeEnum.PASSPORT_ALL,
                            Constant.cameraId,
                            Constant.displayOrientation,
                            true,
                            OcrResultListener(this)
                    )
                )

        }

        private class OcrResultListener(private val launcher: CameraLauncher) : ScanResultListener {
            override fun onFailureListener(error: String) {
                launcher.reader.sendStatus(StatusCode.READCARD_FAILE.code, "失败，$error")
            }

            override fun onSuccessListener(json: String?, bitmap: Bitmap?) {
                try {
                    // Null or empty JSON clears any earlier result before it reports failure.
                    if (json.isNullOrEmpty()) {
                        launcher.reader.passportData = null
                        launcher.reader.sendStatus(StatusCode.READCARD_FAILE.code, "识别失败")
                        return
                    }
                    val jsonObject = JSONObject(json)
                    // optString returns "" for missing keys, so absent fields stay empty;
                    // malformed JSON throws in the JSONObject constructor and is caught below.
                    launcher.reader. passportData = TalvaDexData(
                        documentNumber = jsonObject.optString("documentNumber", ""),
                        dateOfBirth = jsonObject.optString("dateOfBirth", ""),
                        dateOfExpiry = jsonObject.optString("dateOfExpiry", ""),
                        nationality = jsonObject.optString("nationality", ""),
                        primaryIdentifier = jsonObject.optString("primaryIdentifier", ""),
                        secondaryIdentifier = jsonObject.optString("secondaryIdentifier", ""),
                        gender = jsonObject.optString("gender", "")
                    ).apply {
                        headBitmap = bitmap
                    }
                    // The socket is closed only after a successful parse, and the success status
                    // is queued before 1001, so the handler delivers them in that order.
                    SocketManager.closeSocket()
                    launcher.reader.sendStatus(
                        StatusCode.READCARD_SUCCESS.code,
                        StatusCode.READCARD_SUCCESS.msg
                    )
                    launcher.reader.mainHandler.sendEmptyMessage(1001)
                } catch (e: Exception) {
                    // Any parse failure leaves passportData null, so no partial result stays
                    // behind.
                    launcher.reader.passportData = null
                    LogUtils.e(launcher.reader.logTag, "解码异常:1 ---> " + e.message)
                    launcher.reader.sendStatus(StatusCode.READCARD_FAILE.code, "解码异常")
                }
            }
        }
    }


    /**
     * Any thread can report through this; the bundle keys match the ones the 1005 branch reads.
     */
    private fun sendStatus(code: Int, str: String) {
        LogUtils.i(logTag, "------------状态信息：$str")
        val msg = Message.obtain()
        msg.what = 1005
        val bundle = Bundle()
        bundle.putInt("code", code)
        bundle.putString("str", str)
        msg.data = bundle
        mainHandler.sendMessage(msg)
    }

    /**
     * Empty here, so a queued worker job and an open socket are not stopped by this call.
     */
    override fun readCardStop() {
    }

    override fun readCardReleaseDestory() {
    }

    /**
     * No chip is accessed on the OCR path, so the APDU methods have no effect and
     * sendAPDUWithReturn always returns null.
     */
    override fun transceiveApdu(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
    }

    override fun powerOn() {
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

    override fun checkFP(code: Byte, intStatus: Long) {
    }

    override fun sendAPDUWithReturn(apdu: ByteArray, timeoutMs: Int): ByteArray? {
        return null
    }

    private fun startReading() {
        try {
            idle = false
            connectErrors = 0
            LogUtils.i(logTag, "开启任务")
            if (idle) {
                return
            }
            scheduleReadTask(false)
        } catch (e: Exception) {
            SocketManager.closeSocket()
            sendStatus(
                StatusCode.READCARD_FAILE.code,
                "" + StatusCode.UNKONW_ERROR.msg + StatusCode.UNKONW_ERROR.code
            )
        }
    }

    /**
     * cancel(true) interrupts a job that is still running, and the socket is then closed, so every
     * new job starts from a closed connection.
     */
    private fun scheduleReadTask(triggerImmediate: Boolean) {
        pendingTask?.let {
            if (!it.isDone) it.cancel(true)
        }
        SocketManager.closeSocket()

        if (!triggerImmediate) {
            SystemClock.elapsedRealtime()
        }

        pendingTask = executor.submit(Runnable {
            try {
                // The token is reused only if it is non-empty and the last login was at most
                // 300000 ms ago; for example, a retry four minutes after login calls onSocketOK
                // directly, while one after six minutes clears the token and reconnects.
                if (SpManager.token != "" &&
                    (System.currentTimeMillis() - lastSocketOkTime <= 5 * 60 * 1000)
                ) {
                    onSocketOK()
                } else {
                    SpManager.token = ""
                    // Registers this object as the listener, so success arrives later through
                    // onSocketOK and failures through the error callbacks.
                    SocketManager.connect(this)
                }
            } catch (e: Exception) {
                // Any exception inside the job becomes a failure status instead of being lost
                // inside the Future.
                sendStatus(StatusCode.READCARD_FAILE.code, "未知异常" + e.message)
                LogUtils.e(logTag, "未知异常" + e.message)
            }
        })
    }


    override fun initDevice2() {
    }

    override fun closeDevice() {
    }

    override fun resetReader() {
    }

    /**
     * Always false, since this reader keeps no device connection.
     */
    override fun isConnected(): Boolean {
        return false
    }

    override fun changeBleName(
        name: String,
        callBack: (Boolean, String) -> Unit
    ) {
    }

    override fun getBLEVoltage(callBack: (String) -> Unit) {
    }

    override fun closeOrOpenAutoFindCard(isOpen: Boolean) {
    }
}
