/*
 * Drives a USB-attached card reader that can read ID cards, passports (by MRZ data or CAN) and
 * bank IC cards, sending results to a ReadCardListener. Each start call resets the mode and input
 * fields, then starts a polling task on a single background thread. That task probes the reader
 * until a card type is found, or until reading is stopped while no card is present, and then runs
 * the matching blocking read. Status updates and results are posted to a main-looper Handler, so
 * listener callbacks run on the main thread. The read methods place their result in idCardData or
 * passportData before sending message 1002, and the Handler reads those fields.
 */
package app.passport.callback2

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import androidx.annotation.RequiresApi
import app.card.CardReader
import app.card.ContextHolder
import card.serial.io.ApduCodec
import com.vallerex.bean.TalvaDexData
import com.vallerex.bean.IdCardData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode.CARD_BANK
import com.vallerex.enums.StatusCode.CARD_IC
import com.vallerex.enums.StatusCode.FIND_CARD_START
import com.vallerex.enums.StatusCode.FIND_CARD_SUCCESS
import com.vallerex.enums.StatusCode.READCARD_FAILE
import com.vallerex.enums.StatusCode.READCARD_START
import com.vallerex.enums.StatusCode.READCARD_SUCCESS
import com.vallerex.talvadex.TalvaDexUtil
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.nfc.bank.PBOCUtil
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import net.sf.scuba.smartcards.sam.SAMCardService

class SamUsbReader: CardReader, PBOCUtil.TransceiveApdu {
    init {
        // Constructing the reader sets the global read type, so any code that checks
        // Constant.READCARD_TYPE sees the SAM USB mode after creation.
        Constant.READCARD_TYPE = ReadCardType.SAM_USB_Multid
    }

    var readCardListener: ReadCardListener? = null
    var idCardData: IdCardData? = null

    // 单线程池复用，轮询任务绝不重叠启动
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Holds the last submitted polling task, so startCardPolling can refuse to start a second one
     * while it is still running.
     */
    @Volatile private var pollTask: Future<*>? = null

    private val pbocUtil = PBOCUtil(this)
    /**
     * Set on the polling thread when a card is found and later read for timing, by decodeIdCard
     * and by the passport duration on a cache hit.
     */
    @Volatile var startTime: Long = 0L
    /**
     * Chooses both the probe branch in detectCardType and which result the 1002 handler delivers
     * (passportData or idCardData).
     */
    @Volatile private var passportMode = false
    /**
     * The three MRZ fields and canNumber are the passport inputs; each passport entry point fills
     * its own set and clears the other, so only one kind of access data is non-empty at a time.
     */
    private var documentNumber = ""
    private var dateOfBirth = ""
    private var dateOfExpiry = ""
    private var canNumber = ""

    var passportData: TalvaDexData? = null

    private var stopped = false




    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    val handler = Handler(Looper.getMainLooper(), Handler.Callback { msg: Message ->
        when (msg.what) {
            // Each message code maps to one listener callback, and 1005 carries a status code and
            // text in its Bundle from reportStatus.
            1001 ->{ startCardPolling()}
            1002 -> {
                // passportMode must still hold the value from when the read started, because it
                // decides which stored result is sent.
                if (passportMode) {
                    val mrzBean = passportData
                    if (mrzBean != null) readCardListener?.onReadPassportSuccess(mrzBean)
                } else {
                    val data = idCardData
                    if (data != null) {
                        readCardListener?.onReadIDCardSuccess(data)
                        LogUtils.i("STEPTIME", "${TurnsUtils.getIDCardShort(data.id)} ， 头像bitmap是否正常：${data.bitmap != null}${data.distime}")
                        ReadCardUtils.idCardPhoto(data, readCardListener)
                    }
                }
            }
            1003 -> {
                val icNumber = msg.data.getString("icNumber")
                readCardListener?.onReadICCardSuccess(icNumber, CARD_IC.code)
            }
            1005 -> {
                val codeValue = msg.data.getInt("code")
                val strValue = msg.data.getString("str")
                readCardListener?.onReadCardState(codeValue, strValue)
            }
            else -> { }
        }
        true
    })

    override fun init(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        super.init(context, appid, ip, port, initListener)
        // The server address is stored only when both parts are given; an empty ip or a port of 0
        // keeps the previous settings.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        Constant.SNH = appid
        val deviceId = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        // The token is cleared on every init, so any earlier session token is not reused.
        SpManager.token = ""
        SpManager.appid = appid

        val usb = UsbSamReader.instance
        context.applicationContext
        usb.listener = initListener
        // USB 读卡器的 VID / PID
        usb.samUsbVid = Constant.SAM_USB_VID_2
        usb.samUsbPid = Constant.SAM_USB_PID_2
        BoardCastUtils.registUsbBoard(context)
        usb.findDevice(context)
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    override fun startReading(context: Context, listener: ReadCardListener) {
        super.startReading(context, listener)
        readCardListener = listener
        // Clearing stopped and passportMode here selects ID/bank detection, even if the previous
        // session was a passport read.
        stopped = false
        passportMode = false
        startCardPolling()
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    override fun readPassportWithIntent(context: Context, intent: Intent, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener) {
        super.readPassportWithIntent(context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
        this.readCardListener = readCardListener
        documentNumber = documentNumberStr
        dateOfBirth = dateOfBirthStr
        dateOfExpiry = dateOfExpiryStr
        canNumber = ""
        stopped = false
        passportMode = true
        startCardPolling()
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    override fun readCanWithIntent(context: Context, intent: Intent, canNumber: String, readCardListener: ReadCardListener) {
        super.readCanWithIntent(context, intent, canNumber, readCardListener)
        this.readCardListener = readCardListener
        documentNumber = ""
        dateOfBirth = ""
        dateOfExpiry = ""
        this.canNumber = canNumber
        stopped = false
        passportMode = true
        startCardPolling()
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    override fun readCardStop() {
        // Nulling the listener and clearing the queue drops any callbacks still pending; the loop
        // itself only ends on stopped when no card is present.
        readCardListener = null
        stopped = true
        handler.removeCallbacksAndMessages(null) // 清空 Handler 队列
    }

    override fun readCardReleaseDestory() {
        Constant.OPEN_SERIALPORT = false
        try {
            // Releases the claimed interface before closing the connection; any exception is
            // printed and not rethrown.
            if (Constant.OPEN_USB) {
                val usb = UsbSamReader.instance
                try {
                    val iface = usb.usbInterface
                    if (iface != null) usb.connection?.releaseInterface(iface)
                    usb.connection?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @RequiresApi(18)
    fun startCardPolling() {
        // Does nothing after readCardStop or when USB is not open.
        if (stopped || !Constant.OPEN_USB) return
        // 单线程：任务没结束就不重启，避免堆积
        val done = pollTask
        if (done != null && !done.isDone) return

        pollTask = executor.submit(Runnable {
            try {
                reportStatus(FIND_CARD_START.code, FIND_CARD_START.msg)
                // Polls about every 100 ms. A nonzero type leaves the loop after one read, and
                // stopped leaves it only when the probe found nothing.
                while (true) {
                    val i = detectCardType(this)  // 1=身份证，2=护照，3=银行IC卡，0=未检测到
                    Thread.sleep(100)
                    if (i != 0 || stopped) {
                        if (i == 0) break
                        // 发现卡
                        reportStatus(FIND_CARD_SUCCESS.code, FIND_CARD_SUCCESS.msg)
                        reportStatus(READCARD_START.code, "")
                        startTime = SystemClock.elapsedRealtime()
                        when (i) {
                            1 -> { readIdCardData() ;break }
                            2 -> { startPassportRead(this) ;break}
                            3 -> { readIcCard() ;break}
                            else -> break
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception thrown by a read step ends the task with a single failure status.
                reportStatus(READCARD_FAILE.code, READCARD_FAILE.msg)
            }
        })
    }

    @RequiresApi(18)
    override fun transceive(data: ByteArray): ByteArray? {
        val usb = UsbSamReader.instance
        return usb.sendCommandData(data, 300)
    }

    @RequiresApi(18)
    fun readIdCardData() {
        val usb = UsbSamReader.instance
        val resp1 = usb.writeAndRead(ApduCodec.CMD_FIND_CARD, 64, 500)
        // Each step checks the byte at index 9 of the response, and the failure text gets a suffix
        // from 01 to 04 that names which step failed.
        if (resp1[9] != 0x9F.toByte()) { reportStatus(READCARD_FAILE.code, READCARD_FAILE.msg + "01"); return }

        // 读卡
        val usb2 = UsbSamReader.instance
        val resp2 = usb2.writeAndRead(ApduCodec.CMD_SELECT_CARD, 64, 500)
        if (resp2[9] != 0x90.toByte()) { reportStatus(READCARD_FAILE.code, READCARD_FAILE.msg + "02"); return }

        reportStatus(FIND_CARD_SUCCESS.code, FIND_CARD_SUCCESS.msg)

        // 读取解码
        val body = if (Constant.decodeImageType.codeTypeName.contains("Finger")) byteArrayOf(0x30, 0x10) else byteArrayOf(0x30, 0x01)
        val usb3 = UsbSamReader.instance
        val resp3 = usb3.writeAndRead(ApduCodec.encode(body), 2500, 2000)
        if (resp3[9] != 0x90.toByte()) { reportStatus(READCARD_FAILE.code, READCARD_FAILE.msg + "03"); return }

        // A null decode result is reported as failure 04; otherwise the result is stored before
        // 1002 is sent so the handler can read it.
        idCardData = ApduCodec.decodeIdCard(resp3, startTime)
        if (idCardData == null) {
            reportStatus(READCARD_FAILE.code, READCARD_FAILE.msg + "04")
            return
        }else{
            reportStatus(READCARD_SUCCESS.code, READCARD_SUCCESS.msg)
            handler.sendEmptyMessage(1002)
        }

    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun readIcCard() {
        // 直接在当前后台工作线程同步读卡（阻塞调用）
        val map = pbocUtil.pbocCertificateNum()
        // The transaction detail is added to the same map as the certificate number, so the
        // listener receives both in one JSON string.
        map["transDetail"] = pbocUtil.pbocGetTransDetail()

        val json = try {
            JsonUtils.gson.toJson(map)
        } catch (e: Exception) {
            LogUtils.e("JsonUtils", "${e.message}")
            ""
        }

        // A serialization error yields "", which is reported here as a read failure.
        if (json.isNullOrBlank()) {
            reportStatus(READCARD_FAILE.code, READCARD_FAILE.msg)
            return
        }else{
            reportStatus(READCARD_SUCCESS.code, READCARD_SUCCESS.msg)
            val icNumber = json
            handler.post(Runnable {readCardListener?.onReadICCardSuccess(icNumber, CARD_BANK.code)
            })
        }

    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun reportStatus(code: Int, str: String) {
        LogUtils.i("readcard", "$str")
        val message = handler.obtainMessage()
        message.what = 1005
        val b = Bundle()
        b.putInt("code", code)
        b.putString("str", str)
        message.data = b
        handler.sendMessage(message)
    }

    /**
     * 检测卡片类型：1=身份证，2=护照，3=银行IC卡，0=未检测到。
     * 探测响应索引 9 须为 F0，索引 10 的低 4 位为卡类型码。
     */
    fun detectCardType(reader: SamUsbReader): Int {
        try {
            val usb = UsbSamReader.instance
            val resp = usb.writeAndRead(ApduCodec.INS_PROBE, 64, 500)
            if (resp[9] != 0xF0.toByte()) return 0
            val typeCode = resp[10].toInt() and 0x0F
            LogUtils.i("$typeCode")
            if (!reader.passportMode) {
                return if (typeCode == 3) 1 else if (typeCode == 1){ if(reader.pbocUtil.pbocAppSelect() >= 0){3}else{0}  } /*IC卡*/ else 0
            } else {
                if (typeCode != 1 && typeCode != 2) return 0
                val usb2 = UsbSamReader.instance
                val selectResp = usb2.sendCommandData(ApduCodec.CMD_FIND_CARD, 500)
                return if (selectResp != null && selectResp.size >= 2 && selectResp[0] == 0x90.toByte() && selectResp[1] == 0x00.toByte()) 2 else 0
            }
        } catch (e: Exception) {
            LogUtils.e("${e.message}")
        }
        return 0
    }

    /** 护照：缓存命中直接回调，否则跑完整护照读取流程 */
    fun startPassportRead(reader: SamUsbReader) {
        // 护照缓存命中直接回调
        val currentPassport = reader.passportData

        // A null cache never matches, because the input fields are non-null strings; in CAN mode a
        // match needs cached fields that are empty.
        if (Constant.isOpenLocalCache  &&
            currentPassport?.documentNumber == reader.documentNumber &&
            currentPassport?.dateOfBirth    == reader.dateOfBirth    &&
            currentPassport?.dateOfExpiry   == reader.dateOfExpiry
        ) {
            // On a hit, only the duration is refreshed, measured from the startTime set when the
            // card was found.
            reader.passportData?.duration = SystemClock.elapsedRealtime() - reader.startTime
            reader.reportStatus(READCARD_SUCCESS.code, READCARD_SUCCESS.msg)
            reader.handler.sendEmptyMessage(1002)
            return
        }
        // The old result is cleared before reading starts, so a failed read cannot later be sent
        // as stale data.
        reader.passportData = null
        val instance = SAMCardService(ApduSendCallback())
        TalvaDexUtil.setLogCallback(LogCallback())
        // Requires ContextHolder to hold a live context; if it does not, this throws, and the
        // polling task reports a read failure.
        val context = ContextHolder.contextRef.get()!!
        TalvaDexUtil.startReadTask(context, instance, reader.documentNumber, reader.dateOfBirth, reader.dateOfExpiry, Constant.isPassportPhoto, 0xDF, reader.canNumber, PassportResultHandler(reader))
    }



}
