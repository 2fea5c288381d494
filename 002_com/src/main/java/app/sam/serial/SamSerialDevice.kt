/*
 * Drives a SAM module over a serial port through one shared instance. open checks the device node,
 * tries to make it readable and writable through su, probes it with IotUtils, then opens a
 * SerialSamChannel and stores the firmware version and model name in Constant, reporting the
 * result through listener. transceive sends a frame the caller has already wrapped and collects
 * one reply frame through readSamData. transmitApdu adds a prefix to an APDU, wraps it with
 * ApduCodec and rebuilds a reply that may arrive in chunks in readApdu. Every read polls the
 * channel in slices of a third of the timeout until enough bytes arrive or time runs out.
 */
package app.sam.serial

import android.content.Context
import android.os.SystemClock
import app.passport.callback2.SerialSamChannel
import card.serial.io.ApduCodec
import com.vallerex.constants.Constant
import com.vallerex.enums.StatusCode
import com.vallerex.jni.IotUtils
import com.vallerex.listener.InitListener
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor
import kotlin.math.max

class SamSerialDevice {
    /**
     * Receives ININ_OK or ININ_FAILE codes from open; while it is null, open still runs but its
     * outcome goes unreported.
     */
    var listener: InitListener? = null
    /**
     * Holds the descriptor from the IotUtils probe in open, which is closed again straight away,
     * so it does not stand for the session that port uses.
     */
    var fileDescriptor:FileDescriptor?=null
    /**
     * Used by every read and write; open replaces it with a new instance after closing any port
     * that is still open.
     */
    var port = SerialSamChannel()

    companion object {
        // 全局唯一实例
        val init: SamSerialDevice by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SamSerialDevice() }
    }

    fun open(context:Context,path:File,baudRate:Int) {
        try {
            if(!path.exists()){
                listener?.onResponse(StatusCode.ININ_FAILE.code)
                return
            }
            // Closing an open port first lets open be called again with a different path or baud
            // rate.
            if(port.serialHelper.isOpen) port.closePort()

            //获取串口
            if (path.canRead() && path.canWrite()) {
            } else {
                //给串口设置读写都可读权限
                try {
                    // su runs chmod 666 on the node; failure counts only when su exits nonzero or
                    // the permissions are still missing, and an exception while launching su is
                    // swallowed so opening is still attempted.
                    var su = Runtime.getRuntime().exec("/system/bin/su")
                    try {
                        val cmd = "chmod 666 " + path.absolutePath + "\n" + "exit\n"
                        su.outputStream.write(cmd.toByteArray())
                        su.outputStream.close()
                        if (su.waitFor() != 0 || !path.canRead() || !path.canWrite()) {
                            Constant.OPEN_SERIALPORT=false
                            listener?.onResponse(StatusCode.ININ_FAILE.code)
                            return
                        }
                    } finally {
                        su.destroy()
                    }
                }catch (e:java.lang.Exception){}
            }
            //函数用于串口打开，如果成功此性能函数返回fd（文件描述符）
            try {
                // The IotUtils open serves only as a probe: a null descriptor fails open, and a
                // descriptor that is returned is closed right away before SerialSamChannel opens
                // the same path.
                fileDescriptor = IotUtils.openSerialport(context, path.absolutePath, baudRate, 0)
                if (fileDescriptor == null) {
                    Constant.OPEN_SERIALPORT=false
                    listener?.onResponse(StatusCode.ININ_FAILE.code)
                    return
                }
                IotUtils.closeSerialport(fileDescriptor)
            } catch (e: Exception) {
            }
            // A fresh channel means no state from an earlier session carries over.
            port = SerialSamChannel()
            if(!port.openPort(path.absolutePath,baudRate.toString())) {
                Constant.OPEN_SERIALPORT=false
                listener?.onResponse(StatusCode.ININ_FAILE.code)
                return
            }

            try {
                // A reply is accepted only when at least 10 bytes came back and byte 9 is 0x90;
                // the text is taken from byte 10 up to, but not including, the last byte.
                val reqFirm = byteArrayOf(0xA0.toByte(), 0x17)
                val respFirm = transceive(ApduCodec.encode(reqFirm), 64, 100)
                if (respFirm.size >= 10 && respFirm[9] == 0x90.toByte()) {
                    Constant.firmwareVersion = String(respFirm.copyOfRange(10, respFirm.size - 1))
                } else {
                    LogUtils.e("固件版本号读取失败:" + BytesUtils.bytesToHexString(respFirm))
                }
                LogUtils.e("固件版本号:"+Constant.firmwareVersion)

                val reqDevName = byteArrayOf(0xA0.toByte(), 0x18)
                val respDevName = transceive(ApduCodec.encode(reqDevName), 64, 100)
                if (respDevName.size >= 10 && respDevName[9] == 0x90.toByte())
                {
                    Constant.deviceName = String(respDevName.copyOfRange(10, respDevName.size - 1)).trim()
                }
                else
                {
                    LogUtils.e("读设备型号名称失败:" + BytesUtils.bytesToHexString(respDevName))
                }
                LogUtils.e("设备型号名称:"+Constant.deviceName)
            } catch (e: Exception) {
            }

            // Success is reported even when both queries above failed or threw, because their
            // errors are only logged or swallowed.
            Constant.OPEN_SERIALPORT=true
            listener?.onResponse(StatusCode.ININ_OK.code)

        } catch (e: Exception) {
            listener?.onResponse(StatusCode.ININ_FAILE.code)
            LogUtils.e("readcard", "获取设备异常" + e?.message)
        }
    }
    //发送无通讯头的指令
    fun writeData(buf: ByteArray, length: Int): Int {
        return writeData(buf, 0, length)
    }

    //发送无通讯头的指令 发送指令给外接设备
    fun writeData(buf: ByteArray, offset: Int, count: Int): Int {
        val data = if (offset > 0) buf.copyOfRange(offset, offset + count) else buf
        // Returns -1 while the port is closed, otherwise whatever sendBytes returns.
        return if (port.serialHelper.isOpen) port.sendBytes(data) else -1
    }

    //读取无通讯头的指令 从串口读取数据
    fun readData(readLength: Int, timeOut: Int): ByteArray {
        // Starts zero-filled, so a timeout or an error still returns readLength bytes, all zero.
        var data: ByteArray = ByteArray(readLength)
        try {
            val readBuffer = ByteArray(readLength)
            val readLen: Int = port.readResponse(readBuffer, readLength, timeOut)
            if (readLen > 0) {
                data = readBuffer.copyOfRange(0, readLen)
            }
        } catch (ex: Exception) {
            LogUtils.e("readcard", "readUSBData error: ${ex.message}")
        }
        return data
    }
    //读取无通讯头的指令
    fun readSamData(
        readLength: Int,
        timeOut: Int = 1000,
        startTime: Long = SystemClock.elapsedRealtime()
    ): ByteArray {
        try {
            var buffer = ByteArray(readLength)
            var all = ByteArrayOutputStream()
            var len = 0
            while (true) {
                // 轮询时可使用1/3 timeOut, 以便及时得到结果
                val readlength: Int = port.readResponse(buffer, readLength, timeOut / 3)
                if (readlength <= 0) {
                    if (SystemClock.elapsedRealtime() - startTime >= timeOut) {
                        LogUtils.i("readcard", "读取SAM数据失败, readlength: $readlength")
                        return ByteArray(readLength)
                    } else {
                        continue
                    }
                }
                // 读到了数据, 缓冲数组不等长，有实际长度
                val received = if (readlength < readLength) buffer.copyOfRange(0, readlength) else buffer
                if (readlength > 7 && (ApduCodec.hasSamHeader(received)  //A类
                            || ApduCodec.hasSamHeader(received))  //B类
                ) {
                    // The frame length comes from bytes 5–6 plus a 7-byte header; for example
                    // 0x01, 0x02 gives 258 + 7 = 265.
                    len =
                        ((buffer[5].toInt() shl 8) and 0xFFFF) + (buffer[6].toInt() and 0xFF) + 7
                }
                all.write(received)
                // When no header is recognised, len stays 0, so the first non-empty read ends the
                // loop.
                if (all.size() >= len || SystemClock.elapsedRealtime() - startTime >= timeOut) {
                    break
                }
            }
            var data: ByteArray? = null
            // A valid frame of exactly len bytes is returned whole; bytes beyond len are cut off
            // before validation; fewer than len after a timeout, or a failed check, gives
            // readLength zero bytes.
            if (all.size() == len) {
                data = all.toByteArray()
                if (!ApduCodec.isValidFrame(data)) data = null
            } else if (all.size() > len) {
                data = all.toByteArray().copyOfRange(0, len)
                //数据校验
                if (!ApduCodec.isValidFrame(data)) data = null
            }
            all.reset()
            all.close()
            return data ?: ByteArray(readLength)
        } catch (e: Exception) {
            LogUtils.e("readcard", "readSAM DATA error : ${e.message}")
        }
        return ByteArray(readLength)
    }

    //读取无通讯头的指令 发送并读取指令
    /**
     * 功能说明：发送数据后读取SAM返回的数据帧
     *
     * @param data        - 需无包装发送的数据
     * @param length      - 需读取的数据长度, 至少为64
     * @param timeOut     - 读取超时时间(毫秒)
     * @param threadSleep - 写入后读取前的等待时间(毫秒)
     */
    fun transceive(data: ByteArray, length: Int, timeOut: Int,threadSleep: Long=0): ByteArray {
        // data goes out unchanged, so callers wrap it with ApduCodec themselves, as open does; a
        // failed write returns an empty array instead of a zero-filled one.
        val result = writeData(data, 0, data.size)
        if (result < 0) {
            return byteArrayOf()
        }
        if(threadSleep>0)  Thread.sleep(threadSleep)
        // The read size is raised to at least 64 bytes, whatever length the caller passes.
        return readSamData(max(length, 64), timeOut)
    }

    //（发送带APDU的指令）
    @Synchronized
    fun transmitApdu(
        // 发送的APDU指令
        apdu: ByteArray,
        // 超时时间
        timeOut: Int = 1000,
        // true:不返回状态码, false:返回状态码
        removeStatus: Boolean = false
    ): ByteArray? {
        writeApdu(apdu) ?: return null
        return readApdu(timeOut, removeStatus)
    }

    //写入带APDU的指令
    private fun writeApdu(apdu: ByteArray): ByteArray? {
        // Puts 'R' and 0x00 in front of the APDU before wrapping; the wrapped bytes are returned
        // only so that a non-null result signals a successful send.
        val APDU = byteArrayOf(
            'R'.code.toByte(),
            0x00,
        ) + apdu
        val sendData = ApduCodec.encode(APDU)
        val result = port.sendBytes(sendData);
        if (result == -1) {
            LogUtils.i("readcard", "usb写入APDU数据异常")
            return null
        }
        return sendData
    }

    private fun readApdu(timeOut: Int, removeStatus: Boolean): ByteArray? {
        try {
            // Up to 3000 bytes are requested per poll.
            var buffer = ByteArray(3000)
            val readBuffer = ByteArray(3000)
            var all = ByteArrayOutputStream()
            val startTime = SystemClock.elapsedRealtime()
            while (true) {
                // 轮询时可使用1/3 aTimeOut, 以便及时得到结果
                val readlength: Int = port.readResponse(readBuffer, readBuffer.size, timeOut / 3)
                if (readlength <= 0) { // 读取失败或超时
                    if (SystemClock.elapsedRealtime() - startTime >= timeOut) {
                        LogUtils.i("readcard", "usb读取APDU数据失败, readlength: $readlength")
                        return null
                    } else {
                        continue
                    }
                }
                // 读到了数据
                buffer = if (readlength < readBuffer.size) readBuffer.copyOfRange(0, readlength) else readBuffer
                // Each chunk must be a complete valid frame on its own and carry 0x90 at byte 9;
                // otherwise the whole call returns null and discards any chunks gathered so far.
                if (!ApduCodec.isValidFrame(buffer)) {
                    return null
                }
                if (buffer[9] != 0x90.toByte()) {
                    LogUtils.i(
                        "readcard",
                        "usb读取APDU数据错误状态码：" + BytesUtils.bytesToHexString(buffer.copyOfRange(7, 10))
                    )
                    return null
                }
                // Keeps the payload from byte 10 to the frame end, minus its last byte; for
                // example, with 0x00, 0x0C in bytes 5–6 the end index is 12 + 7 − 1 = 18, so bytes
                // 10–17 remain.
                buffer = buffer.copyOfRange(10, ((buffer[5].toInt() shl 8) and 0xFFFF) + (buffer[6].toInt() and 0xFF) + 7 - 1)
                // The payload starts with the total expected length, then this chunk's data
                // length; for example, 0x05 0x03 followed by three bytes means 3 of 5 bytes have
                // arrived and the loop waits for another frame.
                val allLen = buffer[0].toInt() and 0xFF
                val dataLen = buffer[1].toInt() and 0xFF
                LogUtils.e("readcard","2--->读取APDU数据 allLen: $allLen, dataLen: $dataLen ")

                all.write(buffer.copyOfRange(2, dataLen + 2))
                if (all.size() >= allLen || SystemClock.elapsedRealtime() - startTime >= timeOut) {
                    break
                }
            }
            // 去除状态码
            if (removeStatus && all.size() >= 2) {
                val data = all.toByteArray()
                if (data[data.size - 2] == 0x90.toByte() && data[data.size - 1] == 0x00.toByte()) {
                    return data.copyOfRange(0, data.size - 2)
                }
            }
            return all.toByteArray()
        }catch (e: Exception){
            LogUtils.i("readcard", "usb读取APDU数据异常" + e?.message)
            return null
        }

    }
}
