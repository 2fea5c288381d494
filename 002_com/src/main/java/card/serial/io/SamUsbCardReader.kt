/*
 * Drives a USB SAM card reader by polling it on one background thread and passing results to a
 * listener on the main thread. startReading stores the listener, clears the stop flag and calls
 * scheduleRead. That submits one find, select and read cycle, and each step's response is accepted
 * only when its byte at index 9 holds the expected value. A decoded card is stored in cardData and
 * handed to the main-thread handler as message 1002. Each cycle's finally block posts 1001 after
 * 200, which calls scheduleRead again, so polling goes on until readCardStop runs or
 * Constant.OPEN_USB becomes false. init wraps the caller's InitListener so that SAM setup commands
 * run before the caller sees a successful init.
 */
package card.serial.io

import android.content.Context
import android.content.Intent
import android.nfc.Tag
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.card.CardReader
import com.vallerex.bean.IdCardData
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.sam.usb.SamUsbDevice
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.Future

class SamUsbCardReader : CardReader {
    /**
     * A single worker thread runs read cycles one at a time, in submission order, so device
     * commands from two cycles never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * This holds the most recent cycle. scheduleRead submits nothing while it is unfinished, so
     * repeated 1001 messages or initDevice2 calls do not queue extra cycles.
     */
    @Volatile
    private var pendingTask: Future<*>? = null
    /**
     * Written on the worker when select succeeds, then passed to decodeIdCard for the same cycle.
     */
    @Volatile
    private var findCardTime: Long = 0L
    /**
     * startReading and readCardStop set this. It is checked before a cycle is submitted and again
     * in the cycle's finally block, which ends the polling loop.
     */
    private var stopped = false

    // 1001 polls again, 1002 delivers the ID card data, 1003 an IC card number, 1005 a read state
    private val handler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        when (msg.what) {
            // This message comes from the worker's finally block and closes the polling loop.
            1001 -> scheduleRead()
            1002 -> {
                // If cardData is null, nothing is delivered.
                cardData?.let {
                    cardListener?.onReadIDCardSuccess(it)
                    LogUtils.i("STEPTIME", "${TurnsUtils.getIDCardShort(it.id)} ， 头像bitmap是否正常：${it.bitmap!=null}, 指纹数据长度：${it.fingerPrint.size}${it.distime}")
                    // The photo is handled after the success callback, using the same listener.
                    ReadCardUtils.idCardPhoto(it, cardListener)
                }
            }
            1003 -> {
                // The IC number is read from the Bundle key "icNumber".
                val icNumber = msg.data.getString("icNumber")
                cardListener?.onReadICCardSuccess(icNumber, StatusCode.CARD_IC.code)
            }
            1005 -> {
                // These keys match what postStatus writes.
                val code = msg.data.getInt("code")
                val str = msg.data.getString("str")
                cardListener?.onReadCardState(code, str)
            }
        }
        // Returning true marks every message as handled here.
        true
    })

    companion object {
        // This lets the worker report status while the listener still receives it on the main
        // looper, through message 1005.
        private fun postStatus(reader: SamUsbCardReader, code: Int, msg: String) {
            LogUtils.i("readcard", "" + msg)
            val m = reader.handler.obtainMessage()
            m.what = 1005
            val bundle = Bundle()
            bundle.putInt("code", code)
            bundle.putString("str", msg)
            m.data = bundle
            reader.handler.sendMessage(m)
        }
    }

    private var cardListener: ReadCardListener? = null

    private var cardData: IdCardData? = null

    init {
        // Constructing a reader sets this global reader type as a side effect.
        Constant.READCARD_TYPE = ReadCardType.SAM_USB
    }

    override fun init(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        // The wrapper runs the SAM info query and setup on a successful init before forwarding the
        // response.
        SamUsbDevice.init.initDevice(context, InitListenerWrapper(initListener))
    }

    override fun resetReader() {

    }

    override fun closeDevice() {

    }

    override fun powerOn() {

    }

    override fun startReading(context: Context, readCardListener: ReadCardListener) {
        super.startReading(context, readCardListener)
        // The listener must be set and stopped cleared before scheduleRead, because scheduleRead
        // returns at once while stopped is true.
        this.cardListener = readCardListener
        stopped = false
        scheduleRead()
    }

    override fun startAutoReading(context: Context, readCardListener: ReadCardListener) {
        super.startAutoReading(context, readCardListener)
    }

    override fun readCardStop() {
        // Removing messages drops any pending 1001 and 1002. A cycle already running still
        // finishes, but its finally block sees stopped and does not post again. Its later status
        // messages reach no listener, because of the ?. calls.
        cardListener = null
        stopped = true
        handler.removeCallbacksAndMessages(null)
    }

    override fun readCardReleaseDestory() {
        // Once OPEN_USB is false, scheduleRead does nothing and running cycles stop rescheduling.
        Constant.OPEN_USB = false
        SamUsbDevice.init.close()
    }

    private fun scheduleRead() {
        if (stopped || !Constant.OPEN_USB) return
        val existing = pendingTask
        // A cycle is still running, so scheduling again would duplicate it.
        if (existing != null && !existing.isDone) return
        pendingTask = executor.submit(Runnable {
            try {
                // The size checks below guard the index 9 access against short responses.
                val findResult = SamUsbDevice.init.sendAndReadSAM(ApduCodec.CMD_FIND_CARD, 64, 200)
                // When no card is found, no status is posted, so an empty reader keeps being
                // polled quietly.
                if (findResult.size >= 10 && findResult[9] == 0x9F.toByte()) {
                    val selectResult = SamUsbDevice.init.sendAndReadSAM(ApduCodec.CMD_SELECT_CARD, 64, 200)
                    if (selectResult.size >= 10 && selectResult[9] == 0x90.toByte()) {
                        findCardTime = SystemClock.elapsedRealtime()
                        postStatus(this, StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                        // The read command depends on decodeImageType. If its name contains
                        // "Finger", bytes 0x30, 0x10 are encoded; otherwise the ready-made block
                        // command is used.
                        val sendData = if (Constant.decodeImageType.codeTypeName.contains("Finger")) {
                            ApduCodec.encode(byteArrayOf(0x30, 0x10))
                        } else {
                            ApduCodec.readBlockCommand
                        }
                        // This call uses larger arguments, 2500 and 2000, than the 64 and 200 of
                        // find and select.
                        val readResult = SamUsbDevice.init.sendAndReadSAM(sendData, 2500, 2000)
                        if (readResult.size >= 10 && readResult[9] == 0x90.toByte()) {
                            // If decodeIdCard returns null, the cycle reports READCARD_FAILE
                            // instead.
                            cardData = ApduCodec.decodeIdCard(readResult, findCardTime)
                            if (cardData != null) {
                                // Cmd_voice is written to the device before any success is
                                // reported.
                                SamUsbDevice.init.write(LocalCmd.Cmd_voice, LocalCmd.Cmd_voice.size)
                                postStatus(this, StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                                // The fingerprint is encoded only when raw fingerprint bytes are
                                // present.
                                if (cardData?.fingerPrint?.isNotEmpty() == true) {
                                    cardData?.fingerPrintData = ApduCodec.encodeFingerprint(cardData!!.fingerPrint)
                                }
                                // Delivery moves to the main thread, where message 1002 reads
                                // cardData.
                                handler.sendEmptyMessage(1002)
                            } else {
                                postStatus(this, StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                            }
                        } else {
                            val readError = "sam read card error: ${BytesUtils.bytesToHexString(readResult)}"
                            postStatus(this, StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                        }
                    } else {
                        val selectError = "sam select card error: ${BytesUtils.bytesToHexString(selectResult)}"
                        postStatus(this, StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                    }
                } else {
                    val findError = "sam find card error: ${BytesUtils.bytesToHexString(findResult)}"
                }
            } catch (e: Exception) {
                // Any exception from the device calls is reported as a read failure, and finally
                // still reschedules.
                postStatus(this, StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
            } finally {
                // This runs on every path, success, failure or exception. For example, a card left
                // on the reader is read again about 200 later.
                if (Constant.OPEN_USB && !stopped) {
                    handler.sendEmptyMessageDelayed(1001, 200)
                }
            }
        })
    }

    override fun initDevice2() {
        // Starts a cycle without setting a listener or clearing stopped, so it has no effect after
        // readCardStop.
        scheduleRead()
    }

    override fun closeOrOpenAutoFindCard(onOff: Boolean) {

    }

    override fun transceiveApdu(byteArray: ByteArray, readCardListener: ReadCardListener, aPendingIntent: Intent?) {

    }

    override fun transceiveApduAsync(byteArray: ByteArray, readCardListener: ReadCardListener, aPendingIntent: Intent?) {

    }

    override fun checkFP(checkType: Byte, knuckleTimeDelay: Long) {

    }

    override fun transmitApdu(byteArray: ByteArray, readCardListener: ReadCardListener, aPendingIntent: Intent?) {

    }

    override fun readCardWithIntent(context: Context, intent: Intent, readCardListener: ReadCardListener) {
        super.readCardWithIntent(context, intent, readCardListener)
    }

    override fun readCardWithTag(context: Context, tag: Tag, readCardListener: ReadCardListener) {
        super.readCardWithTag(context, tag, readCardListener)
    }

    override fun getBLEVoltage(callBack: (String) -> Unit) {

    }

    override fun changeBleName(name: String, callBack: (Boolean, String) -> Unit) {

    }

    /**
     * This reader always reports that it is not connected.
     */
    override fun isConnected(): Boolean = false

    override fun initWithDevice(context: Context, appid: String, device: File, baudrate: Int, ip: String, port: Int, initListener: InitListener) {
        super.initWithDevice(context, appid, device, baudrate, ip, port, initListener)
    }

    /**
     * This always returns null and sends nothing.
     */
    override fun sendAPDUWithReturn(adpu: ByteArray, b: Int): ByteArray? = null

    override fun readPassportWithIntent(context: Context, intent: Intent, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener) {
        super.readPassportWithIntent(context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
    }

    override fun readPassportWithTag(context: Context, tag: Tag, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener) {
        super.readPassportWithTag(context, tag, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
    }

    override fun readCanWithIntent(context: Context, intent: Intent, canNumber: String, readCardListener: ReadCardListener) {
        super.readCanWithIntent(context, intent, canNumber, readCardListener)
    }

    override fun readCanWithTag(context: Context, tag: Tag, canNumber: String, readCardListener: ReadCardListener) {
        super.readCanWithTag(context, tag, canNumber, readCardListener)
    }

    class InitListenerWrapper(private val listener: InitListener) : InitListener {
        /**
         * On ININ_OK, the SAM info is queried and bytes 9 to 12 of the reply are checked. Other
         * codes are forwarded unchanged.
         */
        override fun onResponse(code: Int, msg: String) {
            var newMsg = msg
            if (code == StatusCode.ININ_OK.code) {
                SamUsbDevice.init.write(ApduCodec.CMD_GET_SAM_INFO, ApduCodec.CMD_GET_SAM_INFO.size)
                val buffer = SamUsbDevice.init.readSAM(64, 600)
                val response = "" + BytesUtils.bytesToHexString(buffer)
                if (buffer[9] == 0x90.toByte() && buffer[10] == 0x05.toByte() && buffer[11] == 0x00.toByte()) {
                    // When index 12 holds 0x21 and samCode is set, two key commands are sent.
                    // Their responses are only logged.
                    if (buffer[12] == 0x21.toByte()) {
                        if (Constant.samCode.isNotEmpty()) {
                            LogUtils.i("", "" + BytesUtils.bytesToHexString(Constant.samCode))
                            val setCmd = ApduCodec.encode(byteArrayOf(0x12.toByte(), 0xfd.toByte()) + Constant.samCode)
                            SamUsbDevice.init.write(setCmd, setCmd.size)
                            val buffer2 = SamUsbDevice.init.readSAM(64, 300)
                            LogUtils.i("", "sam key result = ${BytesUtils.bytesToHexString(buffer2)}")
                            val setCmd2 = ApduCodec.buildSamKeyApdu(byteArrayOf() + Constant.samCode)
                            val buffer3 = SamUsbDevice.init.sendAndReadSAM(setCmd2, 64, 100)
                            LogUtils.i("", "sam key result2 = ${BytesUtils.bytesToHexString(buffer3)}")
                        }
                    }
                    // When index 12 holds 0x10, the finger clean command is sent and its response
                    // is read and discarded.
                    if (buffer[12] == 0x10.toByte()) {
                        val cleanCmd = ApduCodec.CMD_FINGER_CLEAN
                        SamUsbDevice.init.write(cleanCmd, cleanCmd.size)
                        SamUsbDevice.init.readSAM(64, 300)
                    }
                }
                // The decoded SAM info is appended to the success message, whether or not the byte
                // checks passed.
                newMsg += "" + ApduCodec.decodeToString(buffer)
            }
            listener.onResponse(code, newMsg)
        }
    }
}
