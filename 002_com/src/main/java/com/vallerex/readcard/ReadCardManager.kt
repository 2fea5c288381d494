/*
 * Holds one process-wide reader facade. Settings are first collected through chained build calls,
 * then a card reader picked from Constant.READCARD_TYPE is driven. The companion stores a weak
 * application context and hands out a lazy singleton, and builder and buildCreate both return that
 * same object. Most build methods only write to Constant, SpManager or NativeUtils. readCardInit
 * later reads those values to create and initialise a CardReader, so settings must be applied
 * before init. Read and command methods forward to readCardSdk, reads are guarded by the
 * initialized flag, and a coroutine loop can periodically reset USB readers.
 */
package com.vallerex.readcard

import android.app.Application
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import app.card.CardReader
import app.card.ContextHolder
import app.card.reader.BlePassportReader
import app.passport.notify.BleFxYlCardReader
import app.passport.callback.BleZgPassportReader
import app.card.reader2.SerialCardReader as SerialCardReader2
import app.card.reader2.UsbDkCardReader
import app.passport.templates.task.DkPassportReader as SerialDkPassportReader
import app.passport.templates.task.UsbDkPassportReader
import app.nfc.m1.M1CardReader
import app.nfc.m1.NfcCardReader
import nfc.passport.reader.NfcPassportReader
import nfc.passport.reader.OcrPassportReader
import app.passport.callback2.CardReaderSession
import app.passport.callback2.SamUsbReader
import app.card.apdu.SamUsbCardReader as SamUsbReader2
import app.sam.serial.Sam301SocketReader
import app.reader.serial.SamSerialCardReader
import app.reader.serial.SerialCardReader
import card.serial.io.SamUsbCardReader
import app.sam.fingerprint.SamReadCardImpl
import app.sam.fingerprint.SamSerialCardReader as SamSerialCardReader2
import app.readcard.serial.SerialCardReader as SerialCardReader3
import app.cardreader.serial.CkSerialCardReader
import app.card.usbreader.UsbCardReader
import app.card.usbreader.UsbCardReader2
import reader.usb.passport.UsbPassportReader
import app.passport.apdu.UsbIdCardReader
import app.idcard.socket.SocketManager
import autoupgrade.init.AutoGradeReader
import com.vallerex.autograde.CshtMqttService
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.extentions.RxLifeScope
import com.vallerex.jni.NativeUtils
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.UpgraderListener
import com.vallerex.net.HttpManager
import com.vallerex.service.PingService
import com.vallerex.utils.ActivityUtils
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.OAIDManager
import java.io.File
import java.lang.ref.WeakReference
import java.security.SecureRandom
import java.util.Random
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 设置读卡信息，支持链式构建
 */
class ReadCardManager : ReadSettingBuilder(), ReadCardOutMethod {

    /**
     * Bound to the main looper; readCardStop clears every pending message on it before stopping
     * the reader.
     */
    val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Created fresh by each readCardInit call and set back to null when initialisation reports
     * failure, so every forwarding method uses ?. and does nothing while no reader exists.
     */
    private var readCardSdk: CardReader? = null  // 对外的方法类
    /**
     * Set only from the init callback's result code; read calls check it first and report
     * READCARD_FAILE without touching readCardSdk when it is false.
     */
    var initialized: Boolean = false

    companion object {

        /**
         * Shared by all instance methods to obtain a Context; while it is empty, init, reads and
         * release quietly do nothing.
         */
        var contextWeakReference: WeakReference<Context> = WeakReference(null)

        /**
         * Built once under a lock, so builder, buildCreate and every build call share one instance
         * and one set of settings.
         */
        private val readCardManager: ReadCardManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ReadCardManager()
        }

        /**
         * One shared SecureRandom instance exposed as a plain Random for callers that need random
         * values.
         */
        val RANDOM: Random = SecureRandom()

        /**
         * Stores the application context only on the first call, so MMKV setup and
         * ContextHolder.contextRef happen once; ActivityUtils.init runs on every call.
         */
        @JvmName("init")
        @JvmStatic
        @Keep
        fun init(application: Application) {
            ActivityUtils.init(application)
            if (contextWeakReference.get() == null) {
                contextWeakReference = WeakReference(application.applicationContext)
                MmkvManager.init(application, false)
                ContextHolder.contextRef = WeakReference(application.applicationContext)
            }
        }

        /**
         * 初始化的Builder
         *
         * @param context 上下文
         */
        @JvmName("builder")
        @JvmStatic
        @Keep
        fun builder(context: Context): ReadSettingBuilder {
            // Same first-call-only context setup as init, so either entry point may come first
            // without setting things up twice.
            if (contextWeakReference.get() == null) {
                contextWeakReference = WeakReference(context.applicationContext)
                MmkvManager.init(context, false)
                ContextHolder.contextRef = WeakReference(context.applicationContext)
            }
            // Starts the background download step every time a builder is requested, and again
            // before each identity card read.
            HttpManager.init.downIdCardBg(context)
            // Written here so the version constant is set whenever a builder is obtained, even if
            // init was never called.
            Constant.SDK_VERSION_NAME = "4.2.8"
            return readCardManager
        }
    }

    /**
     * 读取当前连接的读卡器DeviceID
     */
    override fun readCardDeviceid(): String {
        return Constant.SNH
    }

    /**
     * 读取当前读卡器固件版本
     */
    override fun readFirmwareVersion(): String {
        return Constant.firmwareVersion
    }

    /**
     * 当前读卡类型
     */
    override fun readCardType(): ReadCardType {
        return Constant.READCARD_TYPE
    }

    /**
     * Exposes the current reader, which is null before readCardInit succeeds or after its init
     * callback reports failure.
     */
    override fun getNSdk(): CardReader? {
        return readCardSdk
    }

    // The earlier reader is released, except a Bluetooth one: its link comes from the scan page,
    // and a new init only checks that link.
    private fun releaseEarlierReader() {
        if (readCardSdk !is BlePassportReader && readCardSdk !is BleZgPassportReader && readCardSdk !is BleFxYlCardReader) {
            readCardSdk?.readCardReleaseDestory()
        }
        initialized = false
    }

    /**
     * 读卡器初始化
     * @param initListener 初始化结果回调
     */
    @Synchronized
    override fun readCardInit(initListener: InitListener?) {
        // Clearing first means an unmatched READCARD_TYPE leaves no reader from an earlier init,
        // and the null check below reports ININ_FAILE.
        releaseEarlierReader()
        readCardSdk = null
        when (Constant.READCARD_TYPE.codeType) {
            ReadCardType.USB.codeType -> readCardSdk = UsbCardReader2()
            ReadCardType.USB_APDU.codeType -> readCardSdk = UsbCardReader()
            ReadCardType.USB_PASSPORT.codeType -> readCardSdk = UsbPassportReader()
            ReadCardType.NFC.codeType -> readCardSdk = NfcCardReader()
            ReadCardType.NFC_M1.codeType -> readCardSdk = M1CardReader()
            ReadCardType.NFC_PASSPORT.codeType -> readCardSdk = NfcPassportReader()
            ReadCardType.SAM_SERIALPORT.codeType -> readCardSdk = SerialCardReader()
            ReadCardType.SAM_SERIALPORT_L550.codeType -> readCardSdk = SamSerialCardReader()
            ReadCardType.SAM_USB.codeType -> readCardSdk = SamUsbCardReader()
            ReadCardType.SERIALPORT.codeType -> readCardSdk = SerialCardReader3()
            ReadCardType.SERIALPORT_PASSPORT.codeType -> readCardSdk = SerialCardReader3()
            ReadCardType.BLE.codeType -> readCardSdk = BlePassportReader()
            ReadCardType.USB_XZKJ.codeType -> readCardSdk = UsbIdCardReader()
            ReadCardType.OCR_PASSPORT.codeType -> readCardSdk = OcrPassportReader()
            ReadCardType.USB_DK.codeType -> readCardSdk = UsbDkCardReader()
            ReadCardType.SERIALPORT_DK_PASSPORT.codeType -> readCardSdk = SerialDkPassportReader()
            ReadCardType.SERIALPORT_DK.codeType -> readCardSdk = SerialCardReader2()
            ReadCardType.USB_DK_PASSPORT.codeType -> readCardSdk = UsbDkPassportReader()
            ReadCardType.SAM_SERIALPORT_Multid.codeType -> readCardSdk = CardReaderSession()
            ReadCardType.SAM_USB_Multid.codeType -> readCardSdk = SamUsbReader()
            ReadCardType.SAM_202_USB.codeType -> readCardSdk = SamReadCardImpl()
            ReadCardType.SAM_202_SERIALPORT.codeType -> readCardSdk = SamSerialCardReader2()
            ReadCardType.SAM_301_USB_NET.codeType -> readCardSdk = SamUsbReader2()
            ReadCardType.SAM_301_SERIALPORT_NET.codeType -> readCardSdk = Sam301SocketReader()
            ReadCardType.BLE_ZG_BJ.codeType -> readCardSdk =  BleZgPassportReader()
            ReadCardType.BLE_FX_YL.codeType -> readCardSdk =  BleFxYlCardReader()
            ReadCardType.UART_CK.codeType ->  readCardSdk =  CkSerialCardReader()
        }
        if (readCardSdk == null) {
            initListener?.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        // Published before init so code holding ContextHolder can reach the same reader while it
        // initialises.
        ContextHolder.cardReader = readCardSdk
        contextWeakReference.get()?.let { context ->
            if (Constant.READCARD_TYPE.codeType == ReadCardType.SAM_SERIALPORT.codeType || Constant.READCARD_TYPE.codeType == ReadCardType.SAM_SERIALPORT_L550.codeType
                || Constant.READCARD_TYPE.codeType == ReadCardType.SAM_SERIALPORT_Multid.codeType || Constant.READCARD_TYPE.codeType == ReadCardType.SERIALPORT.codeType || Constant.READCARD_TYPE.codeType == ReadCardType.SERIALPORT_DK_PASSPORT.codeType
                || Constant.READCARD_TYPE.codeType == ReadCardType.SERIALPORT_DK.codeType || Constant.READCARD_TYPE.codeType == ReadCardType.SERIALPORT_PASSPORT.codeType || Constant.READCARD_TYPE.codeType == ReadCardType.SAM_202_SERIALPORT.codeType
                || Constant.READCARD_TYPE.codeType == ReadCardType.UART_CK.codeType || Constant.READCARD_TYPE.codeType == ReadCardType.SAM_301_SERIALPORT_NET.codeType) {
                // Device-file reader types need a path set beforehand by buildSerialPort or the
                // file-based readCardInit; an empty path or a missing file fails at once without
                // calling the reader.
                if (Constant.deviceFilePath.isNullOrEmpty()) {
                    initListener?.onResponse(StatusCode.ININ_FAILE.code)
                    return
                }
                val file = File(Constant.deviceFilePath)
                if (!file.exists()) {
                    initListener?.onResponse(StatusCode.ININ_FAILE.code)
                    return
                }
                readCardSdk?.initWithDevice(context, SpManager.appid, file,
                    Constant.baudrate,
                    SpManager.serviceIp, SpManager.servicePort,
                    object : InitListener {
                        // Any code other than ININ_FAILE counts as success. On success the upgrade
                        // listener provider is installed and PingService is started; on failure
                        // readCardSdk is dropped. The caller's listener is told in both cases,
                        // after this bookkeeping.
                        override fun onResponse(code: Int, msg: String) {
                            initialized = code != StatusCode.ININ_FAILE.code
                            if (initialized) {
                                setUpgraderListener()
                                startUseService(context, PingService::class.java)
                                // The MQTT service (remote upgrade, log upload, settings) starts with PingService, as
                                // ReadCardInitListener1-3 do.
                                Constant.isMqtt = OAIDManager.init.isClassExists("com.vallerex.jni.IotUtils")
                                if (Constant.isMqtt) startUseService(context, CshtMqttService::class.java)
                            } else {
                                readCardSdk = null
                            }
                            initListener?.onResponse(code, msg)
                        }
                    })
            } else {
                // All non-serial types go through plain init with the stored appid and server
                // address; without a stored context neither branch runs and initListener is never
                // called.
                readCardSdk?.init(context, SpManager.appid, SpManager.serviceIp,
                    SpManager.servicePort,
                    object : InitListener {
                        override fun onResponse(code: Int, msg: String) {
                            initialized = code != StatusCode.ININ_FAILE.code
                            if (initialized) {
                                setUpgraderListener()
                                startUseService(context, PingService::class.java)
                                // The MQTT service (remote upgrade, log upload, settings) starts with PingService, as
                                // ReadCardInitListener1-3 do.
                                Constant.isMqtt = OAIDManager.init.isClassExists("com.vallerex.jni.IotUtils")
                                if (Constant.isMqtt) startUseService(context, CshtMqttService::class.java)
                            } else {
                                readCardSdk = null
                            }
                            initListener?.onResponse(code, msg)
                        }
                    })
            }
        }
    }

    /**
     * 核查串口文件SDK初始化
     */
    @Synchronized
    override fun readCardInit(device: File, baudrate: Int, initListener: InitListener?) {
        // Only device-file reader types are accepted here; any other READCARD_TYPE leaves
        // readCardSdk null and fails at once. The earlier reader is released as above.
        releaseEarlierReader()
        readCardSdk = null
        when (Constant.READCARD_TYPE.codeType) {
            ReadCardType.SAM_SERIALPORT.codeType -> readCardSdk = SerialCardReader()
            ReadCardType.SAM_SERIALPORT_L550.codeType -> readCardSdk = SamSerialCardReader()
            ReadCardType.SERIALPORT.codeType -> readCardSdk = SerialCardReader3()
            ReadCardType.SERIALPORT_PASSPORT.codeType -> readCardSdk = SerialCardReader3()
            ReadCardType.SERIALPORT_DK_PASSPORT.codeType -> readCardSdk = SerialDkPassportReader()
            ReadCardType.SERIALPORT_DK.codeType -> readCardSdk = SerialCardReader2()
            ReadCardType.SAM_SERIALPORT_Multid.codeType -> readCardSdk = CardReaderSession()
            ReadCardType.UART_CK.codeType -> readCardSdk = CkSerialCardReader()
            ReadCardType.SAM_202_SERIALPORT.codeType -> readCardSdk = SamSerialCardReader2()
            ReadCardType.SAM_301_SERIALPORT_NET.codeType -> readCardSdk = Sam301SocketReader()
            else -> {

            }
        }
        if (readCardSdk == null) {
            initListener?.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        // The file is checked before its path and baud rate are saved, so a bad device does not
        // overwrite settings from buildSerialPort.
        if (!device.exists()) {
            initListener?.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        ContextHolder.cardReader = readCardSdk
        // Saved in Constant so a later parameterless readCardInit can reopen the same device with
        // the same baud rate.
        Constant.deviceFilePath = device.absolutePath
        Constant.baudrate = baudrate
        contextWeakReference.get()?.let { context ->
            readCardSdk?.initWithDevice(context, SpManager.appid, device, baudrate,
                SpManager.serviceIp, SpManager.servicePort,
                object : InitListener {
                    // Same result handling as the parameterless init: success installs the upgrade
                    // provider and starts PingService, failure clears readCardSdk.
                    override fun onResponse(code: Int, msg: String) {
                        initialized = code != StatusCode.ININ_FAILE.code
                        if (initialized) {
                            setUpgraderListener()
                            startUseService(context, PingService::class.java)
                            // The MQTT service (remote upgrade, log upload, settings) starts with PingService, as
                            // ReadCardInitListener1-3 do.
                            Constant.isMqtt = OAIDManager.init.isClassExists("com.vallerex.jni.IotUtils")
                            if (Constant.isMqtt) startUseService(context, CshtMqttService::class.java)
                        } else {
                            readCardSdk = null
                        }
                        initListener?.onResponse(code, msg)
                    }
                })
        }
    }

    /**
     * Set by autoUpgradeListener at any time; read through a lambda, so the current value is used
     * rather than the one present at init.
     */
    var upgraderListener: UpgraderListener? = null

    /**
     * 把升级监听交给升级管理
     */
    fun setUpgraderListener() {
        try {
            // Installs a provider, not the listener itself, so AutoGradeReader sees whatever
            // autoUpgradeListener set last, even after init. Any exception is only logged.
            AutoGradeReader.getInstance().listenerProvider = { upgraderListener }
        } catch (e: Exception) {
            LogUtils.e(e.message)
        }
    }

    fun startUseService(context: Context, clazz: Class<*>) {
        // Starts the service with a plain explicit Intent; readCardReleaseDestory stops
        // PingService the same way.
        context.startService(Intent(context, clazz))
    }

    /**
     * @param upgraderListener 监听升级计划
     * 监听读卡器自动升级计划
     */
    override fun autoUpgradeListener(upgraderListener: UpgraderListener) {
        // Needs no init order: the provider lambda set on a successful init reads this field each
        // time it is called.
        this.upgraderListener = upgraderListener
    }

    /**
     * 读卡器开始读卡指令（监听 NFC 卡的反复触碰）
     */
    @Synchronized
    override fun readCardStart(intent: Intent, readCardListener: ReadCardListener) {
        // Every read entry point rejects calls before a successful init, passing READCARD_FAILE
        // with the init-failure message to the read listener.
        if (!initialized) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.ININ_FAILE.msg)
            return
        }
        // Asynchronous result mode always switches local caching off, overriding
        // buildOpenLocalCache for this and later reads.
        if (Constant.isAsyn) {
            Constant.isOpenLocalCache = false
        }
        contextWeakReference.get()?.let { context ->
            HttpManager.init.downIdCardBg(context)
            // The Intent carries the NFC tag; without a stored context the call is dropped with no
            // listener callback.
            readCardSdk?.readCardWithIntent(context, intent, readCardListener)
        }
    }

    /**
     * 读卡器开始读卡指令（监听 NFC 卡）
     */
    @Synchronized
    override fun readCardStart(tag: Tag, readCardListener: ReadCardListener) {
        if (!initialized) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.ININ_FAILE.msg)
            return
        }
        if (Constant.isAsyn) {
            Constant.isOpenLocalCache = false
        }
        contextWeakReference.get()?.let { context ->
            HttpManager.init.downIdCardBg(context)
            // Same checks as the Intent variant, but the reader is handed the Tag object directly.
            readCardSdk?.readCardWithTag(context, tag, readCardListener)
        }
    }

    /**
     * 读卡器开始读取护照（监听 NFC 卡的反复触碰）
     */
    @Synchronized
    override fun readPassportStart(
        intent: Intent, documentNumberStr: String,
        dateOfBirthStr: String, dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        // Passport reads with document number, birth and expiry dates skip the async cache rule
        // and the background download that card reads perform.
        if (!initialized) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.ININ_FAILE.msg)
            return
        }
        contextWeakReference.get()?.let { context ->
            readCardSdk?.readPassportWithIntent(context, intent, documentNumberStr,
                dateOfBirthStr, dateOfExpiryStr, readCardListener)
        }
    }

    /**
     * 读卡器开始读取护照（监听 NFC 卡）
     */
    @Synchronized
    override fun readPassportStart(
        tag: Tag, documentNumberStr: String, dateOfBirthStr: String,
        dateOfExpiryStr: String, readCardListener: ReadCardListener
    ) {
        if (!initialized) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.ININ_FAILE.msg)
            return
        }
        // Tag-based form of the passport read; the three strings are passed to the reader
        // unchanged.
        contextWeakReference.get()?.let { context ->
            readCardSdk?.readPassportWithTag(context, tag, documentNumberStr, dateOfBirthStr,
                dateOfExpiryStr, readCardListener)
        }
    }

    /**
     * 读卡器开始读取护照（监听 NFC 卡的反复触碰）
     */
    @Synchronized
    override fun readPassportStart(
        intent: Intent, canNumber: String,
        readCardListener: ReadCardListener
    ) {
        // CAN-based passport read; the single access number replaces the three document fields of
        // the other overloads.
        if (!initialized) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.ININ_FAILE.msg)
            return
        }
        contextWeakReference.get()?.let { context ->
            readCardSdk?.readCanWithIntent(context, intent, canNumber, readCardListener)
        }
    }

    /**
     * 读卡器开始读取护照（监听 NFC 卡）
     */
    @Synchronized
    override fun readPassportStart(
        tag: Tag, canNumber: String,
        readCardListener: ReadCardListener
    ) {
        if (!initialized) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.ININ_FAILE.msg)
            return
        }
        // Same CAN read, taking the NFC Tag instead of an Intent.
        contextWeakReference.get()?.let { context ->
            readCardSdk?.readCanWithTag(context, tag, canNumber, readCardListener)
        }
    }

    /**
     * 循环读卡
     */
    @Synchronized
    override fun readCardStart(readCardListener: ReadCardListener) {
        // Continuous reading is allowed only for a fixed set of types; others get READCARD_FAILE
        // with a message and the reader is not called.
        if (!initialized) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.ININ_FAILE.msg)
            return
        }
        if (Constant.isAsyn) {
            Constant.isOpenLocalCache = false
        }
        // 支持循环读卡的 ReadCardType 序号
        when (Constant.READCARD_TYPE.ordinal) {
            // Matching is on the enum ordinal, not codeType, so reordering or inserting
            // ReadCardType constants changes which types are accepted here.
            0, 2, 3, 4, 5, 6, 7, 10, 12, 14, 15, 19, 20, 22, 24, 25, 26
            ->
                contextWeakReference.get()?.let { context ->
                    HttpManager.init.downIdCardBg(context)
                    readCardSdk?.startReading(context, readCardListener)
                }

            else -> readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "当前读卡类型不支持循环读卡")
        }
    }

    /**
     * 单次读卡
     */
    @Synchronized
    override fun readCardOnceStart(readCardListener: ReadCardListener) {
        // Single reads use their own ordinal list, also position based, so changes to ReadCardType
        // order affect it as well.
        if (!initialized) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.ININ_FAILE.msg)
            return
        }
        if (Constant.isAsyn) {
            Constant.isOpenLocalCache = false
        }
        // 支持单次读卡的 ReadCardType 序号
        when (Constant.READCARD_TYPE.ordinal) {
            0, 3, 6, 7, 19, 20, 21, 23, 24, 25 ->
                contextWeakReference.get()?.let {
                    HttpManager.init.downIdCardBg(it)
                    // Calls startAutoReading, whereas continuous reading calls startReading.
                    readCardSdk?.startAutoReading(it, readCardListener)
                }

            else -> readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "当前读卡类型不支持单次读卡")
        }
    }

    /**
     * SDK内部是否寻卡，true - 打开     false - 关闭
     */
    override fun closeOrOpenAutoFindCard(open: Boolean) {
        // Forwarded without an init check, so it does nothing only while readCardSdk is null.
        readCardSdk?.closeOrOpenAutoFindCard(open)
    }

    /**
     * M1卡指令，支持多种类型指令发送
     */
    override fun M1Card(type: Int, byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {
        // Type 1 calls transceiveApdu, 2 calls transceiveApduAsync and 3 calls transmitApdu. Any
        // other value is ignored with no listener callback, and no init check is made.
        when (type) {
            1 -> readCardSdk?.transceiveApdu(byteArray, readCardListener, intent)
            2 -> readCardSdk?.transceiveApduAsync(byteArray, readCardListener, intent)
            3 -> readCardSdk?.transmitApdu(byteArray, readCardListener, intent)
        }
    }

    override fun M1Card(type: Int, byteArray: ByteArray, readCardListener: ReadCardListener, tag: Tag) {
        // Wraps the tag in an Intent under NfcAdapter.EXTRA_TAG so the Intent-based M1Card handles
        // both forms.
        val intent = Intent()
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag)
        M1Card(type, byteArray, readCardListener, intent)
    }

    /**
     * 读取ble电量
     */
    override fun getBLEVoltage(callBack: (voltage: String) -> Unit) {
        // The callback is handed to the reader and fires only if a reader exists.
        readCardSdk?.getBLEVoltage(callBack)
    }

    /**
     * 检查指纹，超时时间最小 3000
     */
    override fun checkFP(fp: Byte, outTime: Long) {
        // Raises short timeouts to the 3000 floor; for example 1000 becomes 3000 and 5000 stays
        // 5000.
        readCardSdk?.checkFP(fp, max(outTime, 3000L))
    }

    /**
     * 发送APDU指令并返回结果
     * @param apdu apdu指令
     * @param outTime 超时时间
     * @return 读卡器未初始化时返回 null
     */
    override fun sendAPDUWithReturn(apdu: ByteArray, outTime: Int): ByteArray? {
        // Blocking form that returns the reader's response directly; the timeout is passed through
        // unchanged, unlike checkFP.
        return readCardSdk?.sendAPDUWithReturn(apdu, outTime)
    }

    /**
     * 修改ble设备的蓝牙名称
     */
    override fun changeBleName(name: String, callBack: (result: Boolean, errMsg: String) -> Unit) {
        // The reader reports success and any error text through the callback; with no reader
        // nothing is called.
        readCardSdk?.changeBleName(name, callBack)
    }

    /**
     * 读卡器暂停读卡指令
     */
    @Synchronized
    override fun readCardStop() {
        // Dropping queued main-thread messages first keeps work posted before the stop from
        // running afterwards.
        mainHandler.removeCallbacksAndMessages(null)
        readCardSdk?.readCardStop()
    }

    /**
     * 释放读卡器并停止相关服务
     */
    @Synchronized
    override fun readCardReleaseDestory() {
        // With a stored context, the services are stopped before the reader is released.
        contextWeakReference.get()?.let { context ->
            if (OAIDManager.init.isClassExists("com.vallerex.jni.IotUtils")) {
                Constant.isMqtt = true
                context.stopService(Intent(context, CshtMqttService::class.java))
            } else Constant.isMqtt = false
            // PingService, started by a successful init, is always stopped here.
            context.stopService(Intent(context, PingService::class.java))
        }
        // Releases the reader and clears the initialized flag but keeps the reference.
        readCardSdk?.readCardReleaseDestory()
        initialized = false
        LogUtils.close()
    }

    /**
     * 复位当前的读卡器
     */
    override fun reBoot() {
        try {
            // Zeroing the counter also restarts the period of the reboot loop, so a manual reset
            // postpones the next timed one.
            Constant.count = 0
            // Any exception from the reader reset is discarded and the call returns normally.
            readCardSdk?.resetReader()
        } catch (e: Exception) {

        }
    }

    /**
     * 修改当前的读卡器模式
     */
    override fun buildReadCardType(readCardType: ReadCardType): ReadSettingBuilder {
        // Takes effect only at the next readCardInit, which reads this value to pick the reader
        // class.
        Constant.READCARD_TYPE = readCardType
        return this
    }

    /**
     * 修改当前的图片解码格式
     */
    override fun buildDecodeImageType(decodeImageType: DecodeImageType): ReadSettingBuilder {
        Constant.decodeImageType = decodeImageType
        return this
    }

    /**
     * 是否开启日志及日志保存路径
     */
    override fun buildOpenLog(openLog: Boolean, path: String): ReadSettingBuilder {
        // Uses the stored context, so calling this before init or builder passes a null context to
        // LogUtils.
        LogUtils.isLogToFile(openLog, contextWeakReference.get())
        LogUtils.logPath = path
        SpManager.isLogSaveFile = openLog
        return this
    }

    /**
     * 是否开启读卡提示音
     */
    override fun buildOpenSound(openSound: Boolean): ReadSettingBuilder {
        Constant.OPEN_VOICE = openSound
        return this
    }

    /**
     * 初始化的时候设置 AppID
     */
    override fun buildAppId(
        appid: String, appkey: String,
        appsecret: String
    ): ReadSettingBuilder {
        // The appid goes both to Constant and to SpManager, where readCardInit reads it. The
        // secret goes through buildSM4Key, so its 16- or 32-character rule and the token reset
        // apply.
        Constant.APPID = appid
        SpManager.appid = appid
        SpManager.appkey = appkey
        buildSM4Key(appsecret)
        return this
    }

    /**
     * 加密传输，用于替换appid传输
     */
    override fun buildEncodeKey(encryptionKey: String): ReadSettingBuilder {
        try {
            // The native result is only logged; the app ID is then copied back from SpManager into
            // Constant. Any exception is logged and the chain continues.
            val result = NativeUtils.buildEncodeKey(encryptionKey)
            LogUtils.e("buildEncodeKey result: $result")
            Constant.APPID = SpManager.appid
        } catch (e: Exception) {
            LogUtils.e("buildEncodeKey Error: ${e.message}")
        }
        return this
    }

    /**
     * 用户标识认证
     */
    override fun buildUserKeyType(userKey: String, userType: String): ReadSettingBuilder {
        // Kept in Constant and also passed to native code.
        Constant.userKey = userKey
        Constant.userType = userType
        NativeUtils.buildUserKeyType(userKey, userType)
        return this
    }

    /**
     * 设置Ip地址
     */
    override fun buildIpAndPort(ip: String, port: Int): ReadSettingBuilder {
        // An empty ip is ignored entirely, keeping the previous address and port. Otherwise the
        // server is stored for init and also registered with SocketManager using 0.
        if (ip.isNotEmpty()) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
            SocketManager.addServer(ip, port, 0)
        }
        return this
    }

    /**
     * 切换备用Ip地址
     */
    override fun buildStandbyIpAndPort(ip: String, port: Int): ReadSettingBuilder {
       // Registers the server with SocketManager using 1, without the empty-address check or
       // persistence that buildIpAndPort has.
       SocketManager.addServer(ip, port, 1)
       return this
    }

    /**
     * 删除ip
     */
    override fun buildRemoveIpAndPort(ip: String, port: Int):ReadSettingBuilder{
        try {
            // Removes only the first entry matching both ip and port; no match leaves the pool
            // unchanged, and any exception is discarded.
            SocketManager.ipPool.firstOrNull { bean -> bean.ip == ip && bean.port == port }?.let {
                SocketManager.ipPool.remove(it)
            }
        } catch (e: Exception) {

        }
        return this
    }

    /**
     * 返回是否可重复读身份证
     */
    override fun buildResultRepeatIdCard(resultRepeatIdCard: Boolean): ReadSettingBuilder {
        Constant.resultRepeatIdCard = resultRepeatIdCard
        return this
    }

    /**
     * 是否开启本地缓存
     */
    override fun buildOpenLocalCache(openLocalCache: Boolean): ReadSettingBuilder {
        // This is overridden to false by any card read while asynchronous mode is on.
        Constant.isOpenLocalCache = openLocalCache
        return this
    }

    /**
     * 是否开启 Ping 巡查，最小间隔 30 秒
     */
    override fun buildPingNetHeartbeat(isOpen: Boolean, gapTime: Long): ReadSettingBuilder {
        Constant.pingNetIsOpen = isOpen
        // Enforces a 30-second minimum interval: 10000 becomes 30000, while 60000 stays 60000.
        Constant.pingNetGapTime = max(1000 * 30L, gapTime)
        return this
    }

    /**
     * 核查串口文件参数
     */
    override fun buildSerialPort(deviceFilePath: String, baudrate: Int): ReadSettingBuilder {
        // An empty path leaves both the path and the baud rate unchanged.
        if (deviceFilePath.isNotEmpty()) {
            Constant.deviceFilePath = deviceFilePath
            Constant.baudrate = baudrate
        }
        return this
    }

    /**
     * Replaces the whole set rather than adding to it; calling with no arguments leaves it empty.
     */
    override fun buildEnableCardScanType(vararg elements: EnableCardScanType): ReadSettingBuilder {
        Constant.enableCardScanType.clear()
        if (elements.isNotEmpty()) {
            Constant.enableCardScanType.addAll(elements)
        }
        return this
    }

    /**
     * 是否开启身份证识别照片处理
     */
    override fun buildNeedIdCardPhoto(isPhoto: Boolean): ReadSettingBuilder {
        Constant.isIdCardPhoto = isPhoto
        // The background download starts at once only when photos are enabled and a context is
        // stored.
        contextWeakReference.get()?.let { if (isPhoto) HttpManager.init.downIdCardBg(it) }
        return this
    }

    /**
     * 是否删除身份证照片自带的白色背景
     */
    override fun buildDelIdCardPhotoWhiteBg(isDel: Boolean): ReadSettingBuilder {
        Constant.isDelIdCardPhotoWhiteBg = isDel
        return this
    }

    /**
     * 设置摄像头参数
     */
    override fun buildCameraId(cameraId: Int, displayOrientation: Int): ReadSettingBuilder {
        Constant.cameraId = cameraId
        Constant.displayOrientation = displayOrientation
        return this
    }

    /**
     * 是否开启护照照片处理
     */
    override fun buildNeedPassportPhoto(isPhoto: Boolean): ReadSettingBuilder {
        Constant.isPassportPhoto = isPhoto
        return this
    }

    /**
     * 身份证解码秘钥，长度为16或32，其他长度清除秘钥
     */
    override fun buildSM4Key(keyHex: String): ReadSettingBuilder {
        // An empty key clears the native key and, unlike other cases, returns before the token is
        // reset.
        if (keyHex.isEmpty()) {
            NativeUtils.setKey(null, null)
            return this
        }
        when (keyHex.length) {
            // A 16-character key is taken as text: its 16 UTF-8 bytes become 32 hex digits, then
            // 16 space-separated pairs for NativeUtils.
            2 * 8 -> {
                val hex = BytesUtils.bytesToHexString(keyHex.toByteArray(Charsets.UTF_8))
                NativeUtils.setKey(hex.windowed(2, 2).joinToString(" "), null)
            }
            2 * 16 -> {
                // A 32-character key is taken as hex already and only split into 16
                // space-separated byte pairs.
                NativeUtils.setKey(keyHex.windowed(2, 2).joinToString(" "), null)
            }
            else -> {
                // Any other length, such as 20 characters, clears the native key.
                NativeUtils.setKey(null, null)
            }
        }
        // Clearing the stored token after any key change makes later requests obtain a new one.
        SpManager.token = ""
        return this
    }

    /**
     * 是否获取到的是异步接口
     */
    override fun buildIsAsynApiResult(isAsyn: Boolean): ReadSettingBuilder {
        // The token is cleared only when the mode actually changes; repeating the same value keeps
        // it.
        if (Constant.isAsyn != isAsyn) SpManager.token = ""
        Constant.isAsyn = isAsyn
        return this
    }

    /**
     * Read by the loop on the IO dispatcher and written from caller threads, hence volatile; it
     * also blocks a second loop from starting.
     */
    @Volatile
    private var rebootRunning = false
    /**
     * Stored in seconds; the default 60 * 60 * 3 equals 10800 seconds, the same as
     * buildReBootGatTime(180).
     */
    @Volatile
    private var rebootGapTime = 60 * 60 * 3L
    /**
     * The coroutine launched by startRebootTimer, cancelled when the interval is set to zero or
     * below.
     */
    private var rebootJob: Job? = null

    /**
     * 设置重新复位的时间 单位 分钟
     * @param gatTime long
     * @return ReadSettingBuilder
     */
    override fun buildReBootGatTime(gatTime: Long): ReadSettingBuilder {
        // Zero or a negative value stops the timer, zeroes the counter and stores 0 so a running
        // loop also sees it and stops.
        if (gatTime <= 0) {
            rebootGapTime = 0L
            Constant.count = 0L
            rebootJob?.cancel()
            SpManager.reBootGatTime = 0L
        } else {
            // Minutes become seconds: 5 gives 300, so the loop resets after 300 one-second ticks.
            // The value is stored because the loop rereads it every tick.
            rebootGapTime = gatTime * 60
            SpManager.reBootGatTime = rebootGapTime
            startRebootTimer()
        }
        return this
    }

    /**
     * 启动复位定时器
     */
    fun startRebootTimer() {
        // Zero or below cancels, an active loop only logs, and otherwise a new loop is launched.
        when {
            rebootGapTime <= 0 -> {
                Constant.count = 0L
                rebootJob?.cancel()
            }
            // With a loop already running, a new interval needs no restart because the loop reads
            // SpManager.reBootGatTime on every tick.
            rebootRunning -> {
                LogUtils.e("====================================================")
                LogUtils.e("====================执行复位已开启，周期 ${rebootGapTime / 60} 分钟")
                LogUtils.e("====================================================")
            }
            else -> {
                // Set before launching so a second call during startup cannot start a duplicate
                // loop.
                rebootRunning = true
                Constant.count = 0L
                rebootJob = RxLifeScope().launch(
                    {
                        withContext(Dispatchers.IO) {
                            // Runs only while the reader type is USB or USB_PASSPORT; for other
                            // types the loop exits right away and the timer ends.
                            while (rebootRunning && (Constant.READCARD_TYPE.codeType == ReadCardType.USB.codeType || Constant.READCARD_TYPE.codeType == ReadCardType.USB_PASSPORT.codeType)) {
                                rebootGapTime = SpManager.reBootGatTime
                                if (rebootGapTime <= 0) {
                                    Constant.count = 0L
                                    rebootRunning = false
                                    rebootJob?.cancel()
                                    continue
                                }
                                // One tick per second, so Constant.count holds elapsed seconds
                                // since the last reset or manual reBoot.
                                delay(1000L)
                                Constant.count++
                                if (Constant.count >= rebootGapTime && Constant.OPEN_USB) {
                                    Constant.count = 0L
                                    LogUtils.e("====================================================")
                                    LogUtils.e("====================开始执行复位======================")
                                    LogUtils.e("====================================================")
                                    readCardSdk?.resetReader()
                                }
                            }
                        }
                    },
                    {
                        // The error lambda clears rebootRunning, as the final lambda does, so
                        // startRebootTimer can launch again later.
                        rebootRunning = false
                        LogUtils.e(it.message)
                    },
                    {
                        LogUtils.e("====================================================")
                        LogUtils.e("====================开启执行复位，周期 ${rebootGapTime / 60} 分钟")
                        LogUtils.e("====================================================")
                    },
                    {
                        rebootRunning = false
                        LogUtils.e("====================================================")
                        LogUtils.e("====================停止执行复位======================")
                        LogUtils.e("====================================================")
                    })
            }
        }
    }


    /**
     * 指定usb设备的SAM模块的编号
     */
    override fun buildSAMCode(samCode: ByteArray): ReadSettingBuilder {
        // Stored as given for use by readers that select a SAM module by this code.
        Constant.samCode = samCode
        return this
    }

    /***
     * 设置是否需要移动卡片
     * @param isMove Boolean
     * @return ReadSettingBuilder
     */
    override fun buildIsNeedMoveCard(isMove: Boolean): ReadSettingBuilder {
        // Only sets Constant.isNeedMoveCard; readers read it during later reads.
        Constant.isNeedMoveCard = isMove
        return this
    }

    /**
     * 设置是否读取idc卡全部扇区
     * @param isOpen Boolean
     * @return ReadSettingBuilder
     */
    override fun buildIsOpenAllSector(isOpen: Boolean): ReadSettingBuilder {
        // Only sets Constant.isOneReadAllCardData; readers read it during later reads.
        Constant.isOneReadAllCardData = isOpen
        return this
    }

    /**
     * 设置企业微信群和钉钉群的地址
     * @param qyWxUrl String
     * @param dingUrl String
     * @return ReadSettingBuilder
     */
    override fun buildQyWxGroupUrl(qyWxUrl: String, dingUrl: String): ReadSettingBuilder {
        // Both addresses are kept on HttpManager's shared instance and replace any earlier ones.
        HttpManager.init.qyWxGroupUrl = qyWxUrl
        HttpManager.init.dingGroupUrl = dingUrl
        return this
    }

    /**
     * Builder 最终确认执行操作
     */
    override fun buildCreate(): ReadCardOutMethod {
        // Returns the same singleton, so the builder and the reader facade share all settings.
        return readCardManager
    }
}
