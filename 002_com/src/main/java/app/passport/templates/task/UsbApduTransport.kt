/*
 * Frames APDU commands for a USB reader and exchanges them through one shared instance whose
 * connection and endpoints must be assigned first. wrapApdu builds the outgoing frame.
 * sendAndReceive writes it and reads 64-byte packets, joining multi-packet replies itself and
 * handing single packets to parseResponse. While connection is null, every exchange ends as (null,
 * null).
 */
package app.passport.templates.task

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import com.vallerex.utils.BytesUtils
import java.io.ByteArrayOutputStream

class UsbApduTransport {
    companion object {
        val initApdu by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            UsbApduTransport()
        }
    }

    val header = byteArrayOf(0x00, 0x6F)

    var inEndpoint : UsbEndpoint? = null

    var outEndpoint: UsbEndpoint? = null

    var connection: UsbDeviceConnection? = null

    /**
     * Returns (null, null) for null input, fewer than five bytes, a status other than 90 00 at
     * bytes 3 and 4, or any exception, such as a length pointing past the array.
     */
    fun parseResponse(bs: ByteArray?): Pair<Byte?, ByteArray?> {
        val pair = Pair<Byte?, ByteArray?>(null, null)
        try {
            if (bs == null) {
                return pair
            } else if (bs.size < 5) {
                return pair
            }
            // Reads byte 0 as unsigned, e.g. 0x85 gives 133 instead of -123.
            val length = (bs[0] + if (bs[0] < 0) 256 else 0)
            val type = bs[2]
            // 判断数据正确性
            if (bs[3] != 0x90.toByte() || bs[4] != 0x00.toByte()) {
                "返回数据错误码：${BytesUtils.bytesToHexString(bs.copyOfRange(3, 5))}"
                return pair
            }
            // E.g. a length of 10 copies six payload bytes from index 5; a length of 4 or less
            // returns just the status 90 00.
            val realLength = length - 4
            return if (realLength <= 0) {
                Pair(type, byteArrayOf(0x90.toByte(), 0x00))
            } else {
                if (type == 0x70.toByte()) {
                    Pair(
                        type,
                        if (realLength <= 0) byteArrayOf(0x90.toByte(), 0x00)
                        else bs!!.copyOfRange(5, realLength + 5)
                    )
                } else {
                    Pair(type, bs.copyOfRange(5, realLength + 5))
                }
            }
        } catch (e: Exception) {
            "返回数据处理异常：${e.message}"
            return pair
        }
    }

    // 包装APDU指令
    fun wrapApdu(apduByteArray: ByteArray): ByteArray {
        if (apduByteArray.isEmpty()) return byteArrayOf()
        // The length field counts header plus APDU but not itself: a 5-byte APDU gives 7, sent as
        // the single byte 07, while 300 gives hex 12c, padded to 012c and sent as two bytes.
        var dataLength = header.size + apduByteArray.size
        var length = Integer.toHexString(dataLength)
        val lenBuff: ByteArray
        // 如果是单字节则需要补零
        if (dataLength < 256) {
            if (length.length < 2) {
                length = "0$length"
            }
            // 剩余数据包长度(单字节)
            lenBuff = BytesUtils.hexStringToBytes(length)
        } else {
            if (length.length < 4) {
                length = "0$length"
            }
            // 剩余数据包长度(双字节)
            lenBuff = BytesUtils.hexStringToBytes(length)
        }
        // 拼装返回数据
        return lenBuff + header + apduByteArray
    }

    /**
     * 读取单个数据包
     * @return 读取到的数据包，读取失败返回null
     */
    fun readPacket(packetSize: Int, timeout: Int): ByteArray? {
        val ret = ByteArray(packetSize)
        // A null connection counts as a failed transfer; on success the whole buffer is returned
        // even if fewer bytes arrived.
        val flag = connection?.bulkTransfer(inEndpoint, ret, packetSize, timeout) ?: -1
        if (flag == -1) {
            return null
        } else {
            return ret
        }
    }

    fun sendAndReceive(bytes: ByteArray, timeout: Int): Pair<Byte?, ByteArray?> {
        try {
            val status = connection?.bulkTransfer(
                outEndpoint, bytes, bytes.size, 400
            ) ?: -1
            if (status < 0) return parseResponse(null)
            var data: ByteArray = readPacket(64, timeout) ?: byteArrayOf()
            // 已读取的分包数
            var exitStatus = 0
            if(data.isNotEmpty() && data.size >= 5) {
                // Byte 1 is the number of packets still to come. E.g. with 2, the first packet
                // adds bytes 5 to 63, the second bytes 2 to 63, and the last only data[0] - 1
                // bytes from index 2.
                var leftLength = data[1].toInt()
                if (data[1] == 0x00.toByte()) {
                    return parseResponse(data)
                }
                val received = ByteArrayOutputStream()
                // 第一个分包头部长度5
                // 第二个分包头部长度2
                // 需要依赖头部长度判断结束
                while (leftLength >= 0) {
                    if (exitStatus == 0) {
                        received.write(data.copyOfRange(5, 64))
                    } else {
                        if (leftLength == 0) {
                            received.write(data.copyOfRange(2, data[0] - 1 + 2))
                        } else if (leftLength > 0) {
                            received.write(data.copyOfRange(2, 64))
                        }
                    }
                    exitStatus += 1
                    leftLength--
                    // 开始结束标志
                    if (leftLength < 0) break
                    // A failed read leaves data empty, so the next copyOfRange throws and the
                    // exchange ends as (null, null).
                    data = readPacket(64, timeout) ?: byteArrayOf()
                }
                // Joined replies are always tagged 0x70 and skip parseResponse's status check.
                return Pair(0x70.toByte(), received.toByteArray())
            }
            return parseResponse(data)
        } catch (e: Exception) {
            return parseResponse(null)
        }
    }

}
