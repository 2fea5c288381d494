/*
 * Polls a serial-port SAM module for an ID card on one background thread and hands the results to
 * the listener on the main thread. Each poll runs three exchanges through idSamDataExchange in a
 * fixed order: selectCommand, readCommand, then readBlockCommand. The poll ends quietly at the
 * first reply that does not match. The card counts as found only after the 19-byte frame header
 * matches. A main-looper handler delivers the results and also restarts polling, because every
 * finished poll posts MSG_SCHEDULE_READ, which calls scheduleNextRead again. initWithDevice must
 * run before startReading, since it sets devicePath, Constant.OPEN_SERIALPORT and frameHeader.
 */
package app.reader.serial

import android.content.Context
import android.content.Intent
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.card.CardReader
import card.serial.io.ApduCodec
import com.vallerex.bean.IdCardData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import com.reader.idCardUartDevice.JniReturnData
import com.reader.idCardUartDevice.publicSecurityIDCardLib
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * 串口 SAM 身份证读卡器（ReadCardType.SAM_SERIALPORT_L550）。
 */
class SamSerialCardReader : CardReader {

    init {
        // Because this runs in init, just constructing a reader changes Constant.READCARD_TYPE for
        // every caller that reads it.
        Constant.READCARD_TYPE = ReadCardType.SAM_SERIALPORT_L550
    }

    /**
     * readCardStop clears this, so the handler's safe calls deliver nothing after a stop.
     */
    private var readCardListener: ReadCardListener? = null
    /**
     * The executor thread writes this and the main thread reads it when it handles MSG_DECODE_OK.
     * Each successful decode replaces it.
     */
    private var idCardData: IdCardData? = null
    /**
     * With one thread, at most one poll runs at a time and serial exchanges never overlap.
     */
    // Its thread ends after a minute idle, so a released reader leaves none behind.
    private val executor: ExecutorService = ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, LinkedBlockingQueue()).apply { allowCoreThreadTimeOut(true) }

    /**
     * Holds the latest poll. scheduleNextRead checks isDone so it never queues a second poll while
     * one is still running.
     */
    @Volatile
    private var future: Future<*>? = null

    @Volatile
    private var cardFoundTime: Long = 0

    /**
     * startReading clears this and readCardStop sets it. It is checked before a poll is submitted
     * and again in the finally block, so the loop winds down.
     */
    private var stopped: Boolean = false

    private var devicePath: String = "/dev/ttyS3"

    private val idCardLib = publicSecurityIDCardLib()

    // 读卡应答的帧头，在 initWithDevice 中填入，与第二次数据交换的返回逐字节比较
    private val frameHeader = ByteArray(19)

    /**
     * Listener callbacks always run on the UI thread, whichever thread posted the message.
     */
    private val handler = Handler(Looper.getMainLooper()) { msg ->
        when (msg.what) {
            MSG_SCHEDULE_READ -> scheduleNextRead()
            MSG_DECODE_OK -> {
                // The local copy makes the null check and the use see the same object even if the
                // worker replaces the field.
                val data = idCardData
                if (data != null) {
                    readCardListener?.onReadIDCardSuccess(data)
                    LogUtils.i(
                        "STEPTIME",
                        "证件号：${TurnsUtils.getIDCardShort(data.id)} ，" +
                            " 头像bitmap是否正常：${data.bitmap != null}" +
                            ", 总耗时：${data.distime}ms"
                    )
                    // The photo step runs only after onReadIDCardSuccess has been called.
                    ReadCardUtils.idCardPhoto(data, readCardListener)
                }
            }
            MSG_IC_INFO -> {
                val icNumber = msg.data.getString("icNumber")
                readCardListener?.onReadICCardSuccess(icNumber, StatusCode.CARD_IC.code)
            }
            MSG_READCARD_STATE -> {
                // These keys must match the ones sendState puts into the bundle.
                val code = msg.data.getInt("code")
                val str = msg.data.getString("str")
                readCardListener?.onReadCardState(code, str)
            }
        }
        true
    }

    override fun initWithDevice(
        context: Context,
        appid: String,
        device: File,
        port: Int,
        ip: String,
        timeout: Int,
        initListener: InitListener
    ) {
        // The shared defaults run before the existence check, so they run even when the device is
        // missing.
        CardReader.CardReaderDefaults.initWithDevice(context, appid, device, ip, initListener)
        // If the device is missing, devicePath, OPEN_SERIALPORT and frameHeader stay unchanged.
        if (!device.exists()) {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        devicePath = device.absolutePath
        Constant.SNH = DevicesUtils.getDeviceId(context)
        Constant.OPEN_SERIALPORT = true
        SpManager.hardwareNumber = ""
        // The header bytes below are written in the same call, so they are set by the time
        // initWithDevice returns.
        initListener.onResponse(StatusCode.ININ_OK.code)
        // Only indices 0–4, 6, 9 and 18 are set; the rest stay zero. The header check therefore
        // also requires those other positions of the reply to be zero.
        frameHeader[0] = 0xAA.toByte()
        frameHeader[1] = 0xAA.toByte()
        frameHeader[2] = 0xAA.toByte()
        frameHeader[3] = 0x96.toByte()
        frameHeader[4] = 0x69.toByte()
        frameHeader[6] = 0x0C.toByte()
        frameHeader[9] = 0x90.toByte()
        frameHeader[18] = 0x9C.toByte()
    }

    override fun startReading(context: Context, readCardListener: ReadCardListener) {
        CardReader.CardReaderDefaults.startAutoReading(context, readCardListener)
        this.readCardListener = readCardListener
        stopped = false

        // SG7908 机型需要手动给 /dev/l550_card 写 '1' 启动
        if ("SG7908" == Build.MODEL) {
            // The return code is ignored, so polling starts even if the node is absent.
            writeToDevice("1".toCharArray())
        }
        // The first poll runs at once; later polls come through the handler after the delay.
        scheduleNextRead()
    }

    private fun scheduleNextRead() {
        // Stops the loop after readCardStop, or when the serial flag was never set or has been
        // cleared by release.
        if (stopped || !Constant.OPEN_SERIALPORT) return
        val current = future
        // Both startReading and the handler reach this method, so this check keeps polls from
        // overlapping.
        if (current != null && !current.isDone) return

        future = executor.submit {
            try {
                // A fresh JniReturnData is built for each exchange.
                var jniReturnData = JniReturnData()
                var resultJni = idCardLib.idSamDataExchange(
                    jniReturnData,
                    devicePath,
                    ApduCodec.CMD_FIND_CARD
                )
                // Any result other than 0x0F ends the poll with no state message. With no card
                // present, the listener hears nothing and only sees retries every 600 ms.
                if (resultJni.result != 0x0F) return@submit
                val replyBytes = BytesUtils.hexStringToBytes(resultJni.iDCardData)
                // A reply shorter than 10 bytes throws here. The catch block handles it and
                // reports READCARD_FAILE.
                if (replyBytes[9] != 0x9F.toByte()) return@submit

                jniReturnData = JniReturnData()
                resultJni = idCardLib.idSamDataExchange(
                    jniReturnData,
                    devicePath,
                    ApduCodec.CMD_SELECT_CARD
                )
                // The second exchange must return 0x13 before the header is compared.
                if (resultJni.result != 0x13) return@submit
                val cardInfo = BytesUtils.hexStringToBytes(resultJni.iDCardData)
                for (i in 0..18) {
                    // One mismatch in the 19 bytes ends the poll silently. For example, a reply
                    // with a nonzero byte at index 5 fails, because frameHeader[5] stays 0.
                    if (frameHeader[i] != cardInfo[i]) return@submit
                }

                // The time is taken only after the header matches, so it marks when the card was
                // found, not when the poll started.
                cardFoundTime = SystemClock.elapsedRealtime()
                sendState(this, StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)

                jniReturnData = JniReturnData()
                resultJni = idCardLib.idSamDataExchange(
                    jniReturnData,
                    devicePath,
                    ApduCodec.readBlockCommand
                )
                // The result code of the third exchange is not checked; only byte 9 decides
                // success.
                val cardInfo2 = BytesUtils.hexStringToBytes(resultJni.iDCardData)
                if (cardInfo2[9] == 0x90.toByte()) {
                    idCardData = ApduCodec.decodeIdCard(cardInfo2, cardFoundTime)
                    if (idCardData != null) {
                        sendState(this, StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                        // Both messages go to the same handler in this order, so the listener gets
                        // onReadCardState before onReadIDCardSuccess.
                        handler.sendEmptyMessage(MSG_DECODE_OK)
                    } else {
                        // A null from decodeIdCard and a wrong byte 9 both lead to the same
                        // READCARD_FAILE state.
                        sendState(this, StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                    }
                } else {
                    sendState(this, StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                }
            } catch (e: Exception) {
                sendState(this, StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
            } finally {
                // finally also runs after every early return, so polling continues until stop or
                // release. The delay runs from the end of one poll to the start of the next.
                if (Constant.OPEN_SERIALPORT && !stopped) {
                    handler.sendEmptyMessageDelayed(MSG_SCHEDULE_READ, 600L)
                }
            }
        }
    }

    override fun readCardStop() {
        // The running future is not cancelled. It finishes, and its finally block sees stopped and
        // does not post another poll.
        stopped = true
        readCardListener = null
        // Removes any queued reschedule and any pending result or state messages.
        handler.removeCallbacksAndMessages(null)
    }

    override fun readCardReleaseDestory() {
        // Clearing the global flag stops the loop at its next check in scheduleNextRead or in the
        // finally block.
        Constant.OPEN_SERIALPORT = false
        stopped = true
        // SG7908 机型释放时给 /dev/l550_card 写 '0'
        if ("SG7908" == Build.MODEL) {
            writeToDevice("0".toCharArray())
        }
    }

    override fun closeOrOpenAutoFindCard(isOpen: Boolean) { /* no-op */ }
    override fun initDevice2() { /* no-op */ }
    override fun closeDevice() { /* no-op */ }
    override fun powerOn() { /* no-op */ }

    override fun getBLEVoltage(callBack: (String) -> Unit) { /* serial: no BLE */ }
    override fun changeBleName(name: String, callBack: (Boolean, String) -> Unit) { /* serial: no BLE */ }
    /**
     * Always false, because this serial reader has no connection state to report.
     */
    override fun isConnected(): Boolean = false
    override fun resetReader() { /* serial: no-op */ }

    // NFC 等读卡方式交给 CardReaderDefaults 处理
    override fun readCardWithIntent(context: Context, intent: Intent, readCardListener: ReadCardListener) {
        CardReader.CardReaderDefaults.readCardWithIntent(context, intent, readCardListener)
    }

    override fun readCardWithTag(context: Context, tag: Tag, readCardListener: ReadCardListener) {
        CardReader.CardReaderDefaults.readCardWithTag(context, tag, readCardListener)
    }

    override fun init(context: Context, appid: String, ip: String, readType: Int, initListener: InitListener) {
        CardReader.CardReaderDefaults.init(context, appid, ip, initListener)
    }

    override fun readPassportWithIntent(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        CardReader.CardReaderDefaults.readPassportWithIntent(
            context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener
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
        CardReader.CardReaderDefaults.readPassportWithTag(
            context, tag, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener
        )
    }

    override fun readCanWithIntent(context: Context, intent: Intent, canNumber: String, readCardListener: ReadCardListener) {
        CardReader.CardReaderDefaults.readCanWithIntent(context, intent, canNumber, readCardListener)
    }

    override fun readCanWithTag(context: Context, tag: Tag, canNumber: String, readCardListener: ReadCardListener) {
        CardReader.CardReaderDefaults.readCanWithTag(context, tag, canNumber, readCardListener)
    }

    override fun startAutoReading(context: Context, readCardListener: ReadCardListener) {
        // This delegates to the shared auto-read and does not start this class's polling loop;
        // startReading does that.
        CardReader.CardReaderDefaults.autoReadCard(context, readCardListener)
    }

    override fun transceiveApdu(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) { /* no-op */ }
    override fun transceiveApduAsync(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) { /* no-op */ }
    override fun transmitApdu(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) { /* no-op */ }
    override fun checkFP(type: Byte, timeout: Long) { /* no-op */ }
    override fun sendAPDUWithReturn(apdu: ByteArray, timeout: Int): ByteArray? = null

    /**
     * Returns 0 after a write, and 1 if the node is missing or an exception is thrown.
     */
    private fun writeToDevice(contents: CharArray): Int {
        try {
            val file = File("/dev/l550_card")
            if (!file.exists()) return 1
            val writer = BufferedWriter(FileWriter(file))
            writer.write(contents)
            writer.close()
            LogUtils.i("readcard", "------------/dev/l550_card: " + String(contents))
            return 0
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 1
    }

    companion object {
        private const val MSG_SCHEDULE_READ = 1001
        private const val MSG_DECODE_OK = 1002
        private const val MSG_IC_INFO = 1003
        private const val MSG_READCARD_STATE = 1005

        /**
         * Posts a READCARD_STATE message from any thread, so the listener gets onReadCardState on
         * the main thread with the same code and text.
         */
        private fun sendState(reader: SamSerialCardReader, code: Int, msg: String) {
            LogUtils.i("readcard", "------------状态信息：$msg")
            val message = reader.handler.obtainMessage()
            message.what = MSG_READCARD_STATE
            val bundle = Bundle()
            bundle.putInt("code", code)
            bundle.putString("str", msg)
            message.data = bundle
            reader.handler.sendMessage(message)
        }
    }
}
