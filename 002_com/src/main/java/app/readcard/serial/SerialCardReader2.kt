/*
 * Reads a card serial number from a serial port through the native IotUtils layer and returns it
 * as a hex string, or an empty string on any failure. The reader is a single object, so its stream
 * and state fields are shared across the whole process.
 */
package app.readcard.serial

import app.card.ContextHolder
import com.vallerex.cache.MmkvManager
import com.vallerex.constants.LocalCmd
import com.vallerex.jni.IotUtils
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * 读卡器
 */
object SerialCardReader2 {

    @JvmField
    var fileDescriptor: FileDescriptor? = null
    @JvmField
    var inputStream: FileInputStream? = null
    @JvmField
    var outputStream: FileOutputStream? = null


    /**
     * Volatile so that a write from one thread is seen by readers on other threads.
     */
    @JvmField
    @Volatile
    var readState = 0

    //串口读取
    @JvmStatic
    fun readCardSerial(serialCardReader: SerialCardReader2, length: Int): String {
        val buffer = ByteArray(length)
        // The branch is chosen by the return code, not by a byte count, and the buffer is filled
        // in place.
        val byteCount = IotUtils.readData(1L, buffer)
        when (byteCount) {
            0 -> {
                LogUtils.i("readcard", "串口读取卡号返回数据：" + BytesUtils.bytesToHexString(buffer))
                // A reply is accepted only when its first two bytes match the CheckSerialNumber
                // command header.
                if (buffer[0] != LocalCmd.CMD_CheckSerialNumber[0] || buffer[1] != LocalCmd.CMD_CheckSerialNumber[1]) {
                    return "";
                }

                val cardSerial = ByteArray(6)
                // Bytes 2 to 7 hold the six-byte serial, so length must be at least 8 or arraycopy
                // throws; those six bytes become twelve hex characters.
                System.arraycopy(buffer, 2, cardSerial, 0, 6)
                return BytesUtils.bytesToHexString(cardSerial)
            }
            -1 -> {
                LogUtils.i("readcard", "串口读取卡号返回失败2：")
                // Code -1 tries to power the adapter back on only when a context is held, then
                // falls through to return an empty string.
                if (MmkvManager.context.get() != null) {
                    ContextHolder.cardReader?.powerOn()
                }
            }
            -2 -> {
                LogUtils.i("readcard", "串口读取卡号返回失败3：")
                return ""
            }
        }
        LogUtils.i("readcard", "串口读取卡号返回失败4：")
        return ""
    }

}
