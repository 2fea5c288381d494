/*
 * Frames outgoing commands with ApduCodec, writes them to the channel held by ChannelInstance, and
 * reads back and rebuilds the framed replies. A send first drains stale bytes from the channel and
 * clears the shared receive buffer. The matching receive polls the channel, adds bytes to that
 * buffer, parses one frame at a time and keeps any bytes past the frame's end for the next pass.
 * In APDU mode the payloads of several frames are joined until a declared total length is reached.
 */
package com.vallerex.local.ble.fx

import android.os.SystemClock
import card.serial.io.ApduCodec
import com.vallerex.local.ble.abt.ChannelInstance
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils
import java.io.ByteArrayOutputStream

class BleFXYLManager {
    companion object {
        private const val TAG = ""
        /**
         * Receive buffer shared by every instance through the companion object; sendData clears
         * it, and receiveCCData fills it and keeps leftover bytes in it between calls, so sends
         * and receives from different threads must not interleave.
         */
        private val buffer = ByteArrayOutputStream()
        val init: BleFXYLManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { BleFXYLManager() }
    }
    fun isConnected(): Boolean {
        return ChannelInstance.isConnected()
    }

    fun disConnectBtDevice(): Boolean {
        try {
            ChannelInstance.disConnectBtDevice()
        } catch (e: Exception) {
        }
        return true
    }

    fun sendData(data: ByteArray, size: Int = data.size): Int {
        // Stale bytes on the channel are read and logged for up to 1000 ms, so a late reply to an
        // earlier command is not taken as the answer to this one.
        var available = ChannelInstance.channel.available()
        val defTime = SystemClock.elapsedRealtime()
        if (available > 0) {
            do {
                val readArr = ByteArray(available)
                ChannelInstance.channel.read(readArr, 0, available)
                available = ChannelInstance.channel.available()
                LogUtils.i(TAG, "" + BytesUtils.bytesToHexString(readArr))
            } while (available > 0 && SystemClock.elapsedRealtime() - defTime < 1000)
        }
        buffer.reset()
        return ChannelInstance.channel.write(data, size)
    }

    fun sendCCAPDUData(data: ByteArray, isAPDU: Boolean = false): Int {
        var newData: ByteArray = if (isAPDU) {
            ByteArray(0) + data
        } else {
            data
        }
        newData = ApduCodec.encode(newData)
        val result = sendData(newData)
        LogUtils.i(TAG, "" + BytesUtils.bytesToHexString(newData) + "   ,result=" + result)
        return result
    }

    fun receiveCCData(
        len: Int = 256,
        timeout: Int = 1000,
        isAPDU: Boolean = true, statusCode: ByteArray = byteArrayOf(0x00, 0x00, 0x90.toByte()), isDelStatusCode: Boolean = true,
    ): ByteArray? {
        var result: Pair<ByteArray, ByteArray>? = null
        try {
            val startTime = SystemClock.elapsedRealtime()
            val buf = ByteArray(2048)
            var isFull = false
            val apduBuffer = ByteArrayOutputStream()
            do {
                val cnt = ChannelInstance.channel.available()
                if (cnt > 0) {
                    LogUtils.i(TAG, "available() > 0耗时 = " + (SystemClock.elapsedRealtime() - startTime))
                    val readLenPerTime = ChannelInstance.channel.read(buf, 0, buf.size)
                    LogUtils.i(TAG, "readLenPerTime = " + readLenPerTime)
                    if (readLenPerTime > 0) {
                        buffer.write(buf, 0, readLenPerTime)
                    }
                }
                if (buffer.size() > 0) {
                    val recData = buffer.toByteArray()
                    result = ApduCodec.parseFrame(recData)
                    if (result != null) {
                        //整帧长度
                        val calTc = 0x7 + ((recData[5].toInt() shl 8) and 0xffff) + (recData[6].toInt() and 0xff)
                        buffer.reset()
                        if (recData.size > calTc) {
                            //把下一次数据存
                            buffer.write(recData, calTc, recData.size - calTc)
                        }

                        // A status that differs from statusCode ends the loop with isFull still
                        // false, so the method returns null.
                        if (result.first.contentEquals(statusCode)) {
                            if (!isAPDU) {
                                LogUtils.i(TAG, "SAM receiveData: " + BytesUtils.bytesToHexString(result.second))
                                isFull = true
                                break
                            } else {
                                //读APDU数据
                                val totalLen = result.second[0].toInt() and 0xff
                                val apduData = readApduData(result.second, isDelSW = false)
                                if (apduData != null) {
                                    apduBuffer.write(apduData)
                                }
                                if (apduBuffer.size() >= totalLen) {
                                    isFull = true
                                    result = if (isDelStatusCode) {
                                        Pair<ByteArray, ByteArray>(
                                            statusCode,
                                            stripStatusWord(apduBuffer.toByteArray())
                                        )
                                    } else {
                                        Pair<ByteArray, ByteArray>(statusCode, apduBuffer.toByteArray())
                                    }
                                    LogUtils.i(TAG, "APDU receiveData: " + BytesUtils.bytesToHexString(result.second))
                                    break
                                }
                            }
                        } else {
                            //出现状态字，直接返回
                            break
                        }
                    } else {
                        Thread.sleep(3)
                    }
                }
            } while (SystemClock.elapsedRealtime() - startTime < timeout)
            if (result != null && isFull) {
                return result.second
            }
            return null
        } catch (e: Exception) {
            return null
        }
    }

    fun sendAPDUWithReturn(data: ByteArray, len: Int = 256, timeout: Int = 500, isDelStatusCode: Boolean = true, statusCode: ByteArray = byteArrayOf(0x00, 0x00, 0x90.toByte())): ByteArray {
        // Sends with isAPDU set and waits 500 ms by default; a null reply is returned as an empty
        // array.
        sendCCAPDUData(data, true)
        return receiveCCData(len, timeout, true, statusCode, isDelStatusCode) ?: byteArrayOf()
    }

    fun readApduData(data: ByteArray, isDelSW: Boolean = true): ByteArray? {
        try {
            var index = 0
            //总数据长度
            val allLen = data[index++].toInt() and 0xff
            //数据长度
            val dataLen = data[index++].toInt() and 0xff
            LogUtils.e("readcard", "1--->读取APDU数据 allLen: $allLen, dataLen: $dataLen ")
            // The layout is total length, chunk length, then the chunk; the total is only logged,
            // and a chunk length past the array's end makes copyOfRange throw, which returns null.
            val result = data.copyOfRange(index, index + dataLen)
            LogUtils.w("readcard", "" + BytesUtils.bytesToHexString(result))
            if (!isDelSW) {
                return result
            } else {
                //去除状态字
                return stripStatusWord(result)
            }
        } catch (e: Exception) {
            return null
        }
    }

    //去除末尾的状态字 90 00
    fun stripStatusWord(data: ByteArray): ByteArray {
        // Only a trailing 90 00 is cut: 6A 90 00 becomes 6A, 90 00 alone becomes empty, and any
        // other input comes back as the same array.
        if (data.size >= 2 && data[data.size - 2] == 0x90.toByte() && data[data.size - 1] == 0x00.toByte()) {
            if (data.size == 2) {
                return ByteArray(0)
            }
            return data.copyOfRange(0, data.size - 2)
        }
        return data
    }
}
