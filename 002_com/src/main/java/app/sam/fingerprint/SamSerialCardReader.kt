/*
 * Drives a serial SAM card reader that can read cards, read passports with BAC data or a CAN, and
 * check fingerprints. initWithDevice stores the connection settings, then opens the serial device
 * and hands its result to InitResultListener, which fetches the device serial number and the SAM
 * information (readSamCode) before reporting success. The read methods set the mode fields that startPollTask uses. checkFP runs
 * its own write and read loop against the same device on the IO dispatcher.
 */
package app.sam.fingerprint

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import app.card.CardReader.CardReaderDefaults
import app.card.apdu.MultiCardReader
import app.sam.serial.SamSerialDevice
import card.serial.io.ApduCodec
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.extentions.RxLifeScope
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.TurnsUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SamSerialCardReader : MultiCardReader() {
    init {
        // Every new instance overwrites the global read type, so the last reader created decides
        // it.
        Constant.READCARD_TYPE = ReadCardType.SAM_202_SERIALPORT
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
        super.initWithDevice(context, appid, device, baudrate, ip, port, initListener)
        // The failure is reported after the superclass setup has already run, and the device is
        // never opened.
        if (!device.exists()) {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        // The server address is replaced only when both ip and port are given; otherwise the
        // values already saved stay in use.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        // Both flags are cleared so that the OPEN_SERIALPORT checks in startAutoReading and
        // checkFP fail until the flags are set again.
        Constant.OPEN_USB = false
        Constant.OPEN_SERIALPORT = false
        // SNH holds the bare appid only until InitResultListener replaces it with the composite
        // value.
        Constant.SNH = appid
        SpManager.deviceId = DevicesUtils.getDeviceId(context)
        SpManager.token = ""
        SpManager.appid = appid
        (SamSerialDevice.init ?: throw NullPointerException()).apply {
            listener = InitResultListener(initListener, context, appid)
            open(context, device, baudrate)
        }
    }

    /**
     * Unlike startAutoReading, there is no idle guard here, and stopped is reset, so a call during
     * a running read starts the poll task again.
     */
    override fun startReading(context: Context, readCardListener: ReadCardListener) {
        CardReaderDefaults.startAutoReading(context, readCardListener)
        this.readCardListener = readCardListener
        stopped = false
        isPassport = false
        startPollTask()
    }

    @Synchronized
    override fun startAutoReading(context: Context, readCardListener: ReadCardListener) {
        CardReaderDefaults.startReading(context, readCardListener)
        LogUtils.i("readcard", "开启外部调用单次读卡")
        this.context = context.applicationContext
        autoRetry = true
        this.readCardListener = readCardListener
        if (!Constant.OPEN_SERIALPORT) {
            LogUtils.i("readcard", "串口未连接")
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "串口未正常连接")
            return
        }
        // While a read is in progress, a second call returns quietly here after updating the
        // listener and context.
        if (!idle) return
        dn = ""
        idle = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        isPassport = false
        startPollTask()
    }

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
        this.readCardListener = readCardListener
        documentNumber = documentNumberStr
        dateOfBirth = dateOfBirthStr
        dateOfExpiry = dateOfExpiryStr
        // The CAN is cleared so the poll task sees only the BAC fields. readCanWithIntent does the
        // reverse.
        canNumber = ""
        stopped = false
        isPassport = true
        startPollTask()
    }

    override fun readCanWithIntent(
        context: Context,
        intent: Intent,
        canNumber: String,
        readCardListener: ReadCardListener
    ) {
        super.readCanWithIntent(context, intent, canNumber, readCardListener)
        this.readCardListener = readCardListener
        documentNumber = ""
        dateOfBirth = ""
        dateOfExpiry = ""
        this.canNumber = canNumber
        stopped = false
        isPassport = true
        startPollTask()
    }

    override fun checkFP(fp: Byte, outTime: Long) {
        if (!fingerMode) {
            readCardListener?.onCheckFP(false, "当前设备不支持内部核验", ByteArray(0))
            return
        }
        val code = ApduCodec.encodeFingerprint(fp)
        // An empty code means the finger position byte is not accepted, so the device is never
        // contacted.
        if (code.isEmpty()) {
            readCardListener?.onCheckFP(false, "核验失败，指位信息不符合", ByteArray(0))
            return
        }
        val startTime = SystemClock.elapsedRealtime()
        RxLifeScope().launch({
            val (ok, datas) = withContext(Dispatchers.IO) {
                var checked = false
                var out = ByteArray(0)
                // A command is sent on the first pass and after any non-empty reply. An all-zero
                // read only polls again without resending.
                var sendAndread = true
                while (true) {
                    if (stopped || !Constant.OPEN_SERIALPORT) break
                    if (sendAndread) {
                        val header = byteArrayOf(0x31, 0x00)
                        // The frame is the 2 header bytes, 16 random hex characters as ASCII, and
                        // the finger byte, which is 19 bytes before encodeApdu.
                        var otherByte = TurnsUtils.randomHexString(16).toByteArray()
                        otherByte += fp
                        val sendByte = ApduCodec.encode(header + otherByte)
                        SamSerialDevice.init.writeData(sendByte, sendByte.size)
                    }
                    val data = SamSerialDevice.init.readSamData(1024, 1000)
                    sendAndread = !BytesUtils.isByteArrayAllZero(data)
                    // 0x90 at index 9 marks a successful check; the payload follows it
                    if (data.size >= 10 && data[9] == 0x90.toByte()) {
                        // The last byte is dropped. For a 20-byte reply, the payload is bytes 10
                        // to 18, which is 9 bytes.
                        out = data.copyOfRange(10, data.size - 1)
                        checked = true
                        break
                    }
                    // outTime is measured from before the coroutine started. With outTime 5000, no
                    // new exchange begins once 5000 ms have passed.
                    if (SystemClock.elapsedRealtime() - startTime >= outTime) {
                        break
                    }
                }
                Pair(checked, out)
            }
            if (ok) {
                readCardListener?.onCheckFP(true, "核验完成", datas)
            } else {
                readCardListener?.onCheckFP(false, "核验失败", ByteArray(0))
            }
        }, {
            // An exception in the loop is reported as a failed check with the exception message.
            readCardListener?.onCheckFP(false, "核验异常，${it.message}", ByteArray(0))
        }, {
            // The finger code string is passed to the listener together with CHECK_FP_START.
            readCardListener?.onReadCardState(StatusCode.CHECK_FP_START.code, code)
        }, {
        })
    }

    /**
     * Wraps the caller's listener so that an ININ_OK result is passed on only after the serial
     * number has been read.
     */
    private inner class InitResultListener(
        private val listener: InitListener,
        private val context: Context,
        private val appid: String
    ) : InitListener {
        override fun onResponse(code: Int, msg: String) {
            var message = msg
            if (code == StatusCode.ININ_OK.code) {
                var pair: Pair<String, ByteArray>? = null
                var count = 0
                do {
                    pair = ApduCodec.parseApdu(SamSerialDevice.init.transceive(ApduCodec.encode(byteArrayOf(0xA0.toByte(), 0x12)), 64, 50))
                    count++
                } while ((pair == null || pair.second.isEmpty()) && count <= 3)
                if (pair == null || pair.second.isEmpty()) {
                    listener.onResponse(StatusCode.ININ_FAILE.code, "初始化失败，未获取到设备序列号")
                    return
                }
                // trim removes padding around the serial text.
                val serialNo = String(pair.second).trim()
                message += " SN:$serialNo"
                val deviceId = DevicesUtils.getDeviceId(context)
                Constant.hardwareNumber = serialNo
                // For example, appid "A", serial "S1" and device id "D" give "A&S1&D".
                Constant.SNH = "$appid&$serialNo&$deviceId"
                SpManager.SNH = Constant.SNH
                SpManager.hardwareNumber = serialNo
                // The SAM information also tells a fingerprint module (fingerMode), as for SAM_202_USB.
                message += " Sam ID编号:" + readSamCode()
                message += " 固件版本号:${Constant.firmwareVersion}"
            }
            // Codes other than ININ_OK are passed on unchanged, with the original message.
            listener.onResponse(code, message)
        }
    }
}
