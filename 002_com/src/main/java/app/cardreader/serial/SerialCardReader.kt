/*
 * Exchanges framed requests and responses with a card reader over a serial port. sendApdu wraps an
 * APDU in a frame with header 20 00 F0, a length byte, an inverted XOR checksum and a 03 trailer.
 * readFrame waits for an unsolicited frame with header 20 00 00. Both hand the transfer to
 * sendFrame and then check the header and length. sendFrame installs a fresh receiverListener on
 * each call, so the receive callback feeds only the latest exchange, and it blocks until a whole
 * frame arrives or the timeout passes.
 */
package app.cardreader.serial

import android_serialport_api.CSHTComBean
import android_serialport_api.CSHTSerialHelper
import android_serialport_api.CSHTSerialPortFinder
import com.vallerex.serial.MessageDef
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils
import java.io.ByteArrayOutputStream
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.experimental.inv
import kotlin.experimental.xor

class SerialCardReader {
    /**
     * Null until the first sendFrame, so data that arrives before then is dropped.
     */
    var receiverListener: DataListener? = null
    val frameHeader: ByteArray = byteArrayOf(0x20.toByte(), 0, 0xF0.toByte())
    var portName: String? = null
        private set
    var serialHelper: CSHTSerialHelper

    interface DataListener {
        fun OnReceiverData(port: String?, data: ByteArray?)
    }

    init {
        MessageDef()
        CSHTSerialPortFinder()
        serialHelper = object : CSHTSerialHelper() {
            // This callback does not take this object's lock, so it can deliver chunks while a
            // synchronized caller waits inside sendFrame.
            override fun onDataReceived(comBean: CSHTComBean) {
                receiverListener?.OnReceiverData(this@SerialCardReader.portName, comBean.bRec)
            }
        }
    }

    @Synchronized
    fun readFrame(timeout: Int): ByteArray? {
        if (!serialHelper.isOpen) {
            return null
        }
        try {
            // Sends nothing and only waits for the reader to push a frame.
            val feedBackData = sendFrame(null, timeout) ?: return null
            if (feedBackData.size < 7) {
                return null
            }
            if (feedBackData[0] != 0x20.toByte()) {
                return null
            }
            if (feedBackData[1] != 0x00.toByte()) {
                return null
            }
            if (feedBackData[2] != 0x00.toByte()) {
                return null
            }
            val dataLen = feedBackData[3].toInt() and 0xff
            // Only 8 or 10 data bytes are accepted, so a valid frame is 14 or 16 bytes long:
            // header, length, data, checksum and trailer.
            if (dataLen != 8 && dataLen != 10) {
                return null
            }
            return if (feedBackData.size != dataLen + 6) {
                null
            } else feedBackData
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    @Synchronized
    fun sendApdu(apdu: ByteArray, timeout: Int = 300, checkSw: Boolean = true): ByteArray? {
        if (!serialHelper.isOpen) {
            return null
        }
        try {
            val length = apdu.size
            var hex = Integer.toHexString(length)
            if (length < 16) {
                hex = "0$hex"
            }
            var sendData = frameHeader + BytesUtils.hexStringToBytes(hex) + apdu
            // 校验字节：除首字节外全部异或后取反
            var cs = sendData.copyOfRange(1, sendData.size)
            // XOR with 0 leaves the byte unchanged, and the loop folds the rest into cs[0]. For
            // example, length 01 and APDU 84 give 00^F0^01^84 = 75, which inverts to 8A, so the
            // frame sent is 20 00 F0 01 84 8A 03.
            cs[0] = cs[0] xor 0
            for (i in 1 until cs.size) {
                cs[0] = cs[0] xor cs[i]
            }
            cs[0] = cs[0].inv()
            // The frame length is therefore the APDU size plus 6, which matches the rule applied
            // to responses.
            sendData = sendData + cs[0] + 0x03
            LogUtils.e("发送数据：" + BytesUtils.bytesToHexString(sendData))
            val feedbackData = sendFrame(sendData, timeout) ?: return null
            if (feedbackData.size < 7) {
                return null
            }
            if (feedbackData[0] != 0x20.toByte()) {
                return null
            }
            if (feedbackData[1] != 0x00.toByte()) {
                return null
            }
            if (feedbackData[2] != 0xF0.toByte()) {
                return null
            }
            val dataLen = feedbackData[3].toInt() and 0xff
            if (feedbackData.size != dataLen + 6) {
                return null
            }
            if (checkSw) {
                // A 2-byte body holds only the status word, so an empty array is returned when it
                // is 90 00.
                if (dataLen == 2 && feedbackData[4] == 0x90.toByte() && feedbackData[5] == 0x00.toByte()) {
                    return ByteArray(0)
                }
                // The status word sits just before the checksum and trailer. For example, with
                // dataLen 4 the frame has 10 bytes and SW 90 00 at indices 6 and 7, so
                // copyOfRange(4, 6) returns the data without the SW.
                if (feedbackData[feedbackData.size - 4] == 0x90.toByte() && feedbackData[feedbackData.size - 3] == 0x00.toByte()) {
                    return feedbackData.copyOfRange(4, dataLen + 2)
                }
            }
            // When the status word is anything else, or checkSw is false, the body is returned
            // with its status word but without the checksum and trailer.
            return feedbackData.copyOfRange(4, dataLen + 4)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    @Synchronized
    fun sendFrame(data: ByteArray?, timeout: Int): ByteArray? {
        if (!serialHelper.isOpen) { return null }
        var byteStream = ByteArrayOutputStream()
        val sema = Semaphore(0)
        // Holds the expected frame length, which stays 0 until a header is recognised; the
        // listener writes it and the waiting caller reads it.
        var totalLength = intArrayOf(0)
        receiverListener = object : DataListener {
            override fun OnReceiverData(port: String?, bs: ByteArray?) {
                try {
                    if (bs != null) {
                        LogUtils.i("接收数据："+BytesUtils.bytesToHexString(bs))
                        byteStream.write(bs)
                        // The length is taken only once at least 7 bytes have arrived and the
                        // buffer starts with 20 00; otherwise this check is tried again on each
                        // later chunk.
                        if (byteStream.size() >= 7 && totalLength[0] == 0) {
                            val totalData = byteStream.toByteArray()
                            if (totalData[0] == 0x20.toByte() && totalData[1] == 0x00.toByte()) {
                                totalLength[0] = (totalData[3].toInt() and 0xFF) + 6
                            }
                            LogUtils.i("待接收数据总长度："+totalLength[0])
                        }
                        LogUtils.i("已接收长度："+byteStream.size())
                        if (totalLength[0] > 0 && byteStream.size() >= totalLength[0]) {
                            sema.release()
                        }
                    }
                } catch (e: Exception) {
                    // Any failure while buffering wakes the caller early, and the size check below
                    // then decides the result.
                    sema.release()
                }
            }
        }

        if (data != null) {
            LogUtils.d("CKSerialManager", "串口\"" + serialHelper.port + "\"发送数据：" + BytesUtils.bytesToHexString(data))
            // Sent only after the listener is in place, so an early reply is still buffered.
            serialHelper.send(data)
        }

        try {// 等待信号量灯亮
            // The tryAcquire result is ignored; whether a full frame arrived is judged from the
            // buffer size instead.
            sema.tryAcquire(
                timeout.toLong(),
                TimeUnit.MILLISECONDS
            )
        } catch (e: InterruptedException) {
            e.printStackTrace()
            Thread.currentThread().interrupt()
            return null
        }

        // If no header was recognised, totalLength is still 0, so whatever arrived is returned
        // after the full timeout, possibly an empty array, and the callers' checks decide what to
        // do with it.
        if (byteStream.size() < totalLength[0]) { return null }
        return byteStream.toByteArray()
    }

    fun close() {
        // Does nothing when the port is not open, so calling it more than once has no further
        // effect.
        if (serialHelper.isOpen) {
            LogUtils.d("CKSerialManager", "先关闭串口---> " + serialHelper.port)
            serialHelper.close()
        }
    }
}
