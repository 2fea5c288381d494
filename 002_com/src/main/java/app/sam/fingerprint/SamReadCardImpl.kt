/*
 * Drives a USB SAM reader for card reading and fingerprint checks, built on MultiCardReader. init
 * opens the USB device and, on success, adds the serial number, SAM code and firmware version to
 * the message it passes back. Each reading entry point stores the listener, sets the stopped and
 * isPassport flags, then starts the inherited poll task. checkFP keeps writing a verify frame
 * and reading replies on an IO coroutine until it succeeds, is stopped, loses USB or times out. It
 * reports the result through the same stored listener.
 */
package app.sam.fingerprint

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import app.card.CardReader.CardReaderDefaults
import app.card.apdu.MultiCardReader
import card.serial.io.ApduCodec
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.extentions.RxLifeScope
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.sam.usb.SamUsbDevice
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.TurnsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SamReadCardImpl : MultiCardReader() {

    init {
        // The reader type is a global value, so the last instance built sets it.
        Constant.READCARD_TYPE = ReadCardType.SAM_202_USB
    }
    override fun init(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        SamUsbDevice.init.initDevice(context, object : InitListener {
            override fun onResponse(code: Int, msg: String) {
                // A local copy of msg so the device details can be appended to it.
                var msg = msg
                if (code == StatusCode.ININ_OK.code) {
                    //获取sn
                    val apdu1 = byteArrayOf(0xA0.toByte(), 0x12)
                    // The serial query runs only after a successful init; if parsing returns null
                    // or an empty payload, the SN part is left out, but the SAM code and firmware
                    // version are still added.
                    val getSn = SamUsbDevice.init.sendAndReadSAM(ApduCodec.encode(apdu1), 64, 50)
                    val samRet = ApduCodec.parseSamResponse(getSn)
                    if (samRet != null) {
                        if (samRet.second.isNotEmpty()) {
                            val sn = String(samRet.second, Charsets.UTF_8)
                            msg = "$msg SN:$sn"
                        }
                    }
                    msg = "$msg Sam ID编号:" + readSamCode()
                    msg += " 固件版本号:" + Constant.firmwareVersion
                }
                // The listener always gets the device's own code, on success or failure.
                initListener.onResponse(code, msg)
            }
        })
    }

    override fun startReading(context: Context, readCardListener: ReadCardListener) {
        CardReaderDefaults.startReading(context, readCardListener)
        this.readCardListener = readCardListener
        stopped = false
        isPassport = false
        startPollTask()
    }

    @Synchronized
    override fun startAutoReading(context: Context, readCardListener: ReadCardListener) {
        CardReaderDefaults.startAutoReading(context, readCardListener)
        LogUtils.i("readcard", "开启外部调用单次读卡")
        this.context = context.applicationContext
        autoRetry = true
        this.readCardListener = readCardListener
        if (!Constant.OPEN_USB) {
            LogUtils.i("readcard", "USB未连接")
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "USB未正常连接")
            return
        }

        if (!idle) {
            return
        }
        // dn is cleared before each single read.
        dn = ""
        idle = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        isPassport = false
        startPollTask()
    }

    override fun readPassportWithIntent(context: Context, intent: Intent, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener) {
        // The base setup runs first, then the key fields and mode are set here.
        super.readPassportWithIntent(context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
        this.readCardListener = readCardListener
        documentNumber = documentNumberStr
        dateOfBirth = dateOfBirthStr
        dateOfExpiry = dateOfExpiryStr
        // The CAN is cleared so only the document-number key set is filled; readCanWithIntent does
        // the reverse.
        canNumber = ""
        stopped = false
        isPassport = true
        startPollTask()
    }

    override fun readCanWithIntent(context: Context, intent: Intent, canNumber: String, readCardListener: ReadCardListener) {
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

    /**
     * 功能：设备主动核验用户的指纹。
     *
     * @param fp 指位编码
     * @param outTime 超时时间，单位：毫秒
     */
    override fun checkFP(fp: Byte, outTime: Long) {
        // Reports false at once and starts no coroutine.
        if (!fingerMode) {
            readCardListener?.onCheckFP(false, "当前设备不支持内部核验", ByteArray(0))
            return
        }
        val fpInfo = ApduCodec.encodeFingerprint(fp)  //编码指位

        if (fpInfo.isEmpty()) {
            readCardListener?.onCheckFP(false, "核验失败，指位信息不符合", ByteArray(0))
            return
        }

        // Timing starts before launch, so the timeout also covers coroutine start-up.
        val startTime = SystemClock.elapsedRealtime() //开始计时
        RxLifeScope().launch(
            {
                val fpAna: Pair<Boolean, ByteArray> = withContext(Dispatchers.IO) {
                    var success = false
                    var fpData = ByteArray(0)
                    // The command is written on the first pass and again after any non-zero reply.
                    // An all-zero read means the device is still busy, so the loop only reads
                    // again.
                    var isContinue = true
                    while (!stopped && Constant.OPEN_USB) {
                        if (isContinue) {
                            //核验指纹命令
                            val apduCheckFp = byteArrayOf(0x31, 0x00)
                            //生成流水号
                            val flow = TurnsUtils.randomHexString(16).toByteArray(Charsets.UTF_8)

                            // The frame is the command bytes, the random serial string's UTF-8
                            // bytes, then the raw finger code fp, not the encoded fpInfo.
                            val data = apduCheckFp + flow + fp
                            val usbFrame = ApduCodec.encode(data)
                            SamUsbDevice.init.write(usbFrame, usbFrame.size)
                        }

                        val getDate = SamUsbDevice.init.readSAM(1024, 1000)
                        isContinue = !BytesUtils.isByteArrayAllZero(getDate)
                        // Status byte 0x90 at index 9 means success; the data runs from index 10
                        // and drops the last byte, e.g. a 20-byte reply gives bytes 10 to 18.
                        if (getDate.size >= 10 && getDate[9] == 0x90.toByte()) {
                            success = true
                            fpData = getDate.copyOfRange(10, getDate.size - 1)
                            break
                        }
                        // The timeout is checked only after a read, so even with an outTime of 0
                        // one write and one read still happen.
                        if (SystemClock.elapsedRealtime() - startTime >= outTime) {
                            break
                        }
                    }
                    Pair(success, fpData)
                }
                if (fpAna.first) {
                    readCardListener?.onCheckFP(true, "核验完成", fpAna.second)
                } else {
                    readCardListener?.onCheckFP(false, "核验失败", ByteArray(0))
                }
            },
            {
                // Any exception in the block ends up here as a failed check.
                readCardListener?.onCheckFP(false, "核验异常，${it.message}", ByteArray(0))
            },
            {
                // CHECK_FP_START carries the encoded finger info as its message.
                readCardListener?.onReadCardState(StatusCode.CHECK_FP_START.code, fpInfo)
            },
            {
            }
        )
    }


}
