/*
 * Frames raw APDUs, sends them through a SerialManager and unpacks the reply. transceive chains
 * wrapApdu, sendRaw and parseResponse in that order. All callers share one instance through
 * initApdu, and so share one serial manager. checkDigit is a separate weighted checksum over text.
 */
package app.card.reader2

import com.vallerex.serial.SerialManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils

/**
 * 读卡器底层传输层
 *
 * 负责 APDU 帧的封装、发送和响应解析，通过 [initApdu] 单例使用。
 */
class CardReader {

    /** 串口通信管理器 */
    val serialManager = SerialManager()

    companion object {
        /** 懒加载单例（线程安全） */
        val initApdu: CardReader by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { CardReader() }
    }

    /**
     * 解析串口返回数据
     * @param input 串口返回的原始字节数组
     * @return Pair(第 3 个字节, 数据字节数组)
     */
    fun parseResponse(input: ByteArray?): Pair<Byte?, ByteArray?> {
        if (input == null) return Pair(null, null)
        return try {
            // A null input, a reply shorter than three bytes, a reply not starting with 0xAA or
            // any exception all give a pair of nulls.
            if (input.size < 3 || input[0] != 0xAA.toByte()) return Pair(null, null)

            // The second byte is read unsigned and includes the three header bytes, so data starts
            // at index 3. For example, AA 06 xx d1 d2 d3 returns (xx, [d1 d2 d3]). A reply shorter
            // than its count throws and ends in the catch.
            val lenLow = input[1].toInt().let { if (it < 0) it + 256 else it }
            val lenHigh = input[2]
            val dataLen = lenLow - 3

            // With no data bytes, the result carries a synthetic 90 00 in place of data.
            if (dataLen <= 0) {
                Pair(lenHigh, byteArrayOf(0x90.toByte(), 0x00))
            } else {
                Pair(lenHigh, input.copyOfRange(3, 3 + dataLen))
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "返回数据处理异常：${e.message}")
            Pair(null, null)
        }
    }

    /**
     * 构建 APDU 帧
     * @param apduByteArray 原始 APDU 指令
     * @return 封装后的 APDU 帧
     */
    fun wrapApdu(apduByteArray: ByteArray): ByteArray {
        if (apduByteArray.isEmpty()) return byteArrayOf()

        val headerByte = byteArrayOf(0xAA.toByte())
        // The length counts the APDU plus the control byte. A 4-byte APDU gives 5, written as hex
        // "05" in one byte.
        val totalLen = apduByteArray.size + 1

        val lengthHex: String = when {
            totalLen < 256 -> totalLen.toString(16).let { if (it.length < 2) "0$it" else it }
            else -> totalLen.toString(16).let { if (it.length < 4) "0$it" else it }
        }

        val lengthBytes = BytesUtils.hexStringToBytes(lengthHex)
        val controlByte = byteArrayOf(22.toByte())

        return headerByte + lengthBytes + controlByte + apduByteArray
    }

    /**
     * 计算校验位
     * @param source 校验数据
     * @return 校验结果
     */
    fun checkDigit(source: String): Int {
        val charTable = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        val weight = intArrayOf(7, 3, 1)
        var count = 0
        return try {
            for (i in source.indices) {
                if (source[i] == '<') continue
                // A '<' adds nothing but still uses up a weight slot, because the weight follows
                // the index. For example, "A1" gives 10·7 + 1·3 = 73, so the result is 3.
                count += charTable.indexOf(source[i]) * weight[i % 3]
            }
            count % 10
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * 发送数据并返回响应
     * @param bytes 待发送的原始数据
     * @param outtime 超时时间（毫秒）
     * @return 串口返回的原始字节数组
     */
    fun sendRaw(bytes: ByteArray, outtime: Int): ByteArray =
        try {
            serialManager.sendWithReturn(bytes, outtime)
        } catch (e: Exception) {
            LogUtils.i("readcard", "sendWithReturn异常： ${e.message}")
            byteArrayOf()
        }

    /**
     * 发送 APDU 指令并解析响应
     * @param bytes 原始 APDU 指令
     * @param timeout 超时时间
     * @return Pair(第 3 个字节, 数据字节数组)
     */
    fun transceive(bytes: ByteArray, timeout: Int = 100): Pair<Byte?, ByteArray?> {
        return parseResponse(sendRaw(wrapApdu(bytes), timeout))
    }

}
