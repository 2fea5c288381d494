/*
 * Reads M1 cards and changes their keys through a USB HID reader, with each step a write-then-read
 * exchange. A request goes out through usbWriteMsg and a reply of up to 64 bytes is read back. A
 * reply counts as success only when its first byte echoes the request's first byte and its second
 * byte is zero. Both suspend methods report a start status, then move the device traffic onto
 * Dispatchers.IO. readM1 authenticates before reading, while changeM1Password tries the change
 * first and authenticates only if that attempt fails.
 */
package app.card.usbreader

import android.content.Context
import android.content.Intent
import app.card.ReadCardBase
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.utils.BytesUtils
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UsbCardReader2 : ReadCardBase() {
    override fun init(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) =
        UsbHidDevice.instance.initDevice(context, appid, initListener)

    /** ReadCardManager.M1Card type 1: [readM1]. */
    override fun transceiveApdu(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {
        this.readCardListener = readCardListener
        coLaunch { readM1(byteArray, readCardListener) }
    }

    /** M1Card type 2: [startM1WriteCard2]. */
    override fun transceiveApduAsync(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {
        this.readCardListener = readCardListener
        startM1WriteCard2(byteArray)
    }

    /** M1Card type 3: [changeM1Password]. */
    override fun transmitApdu(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {
        this.readCardListener = readCardListener
        coLaunch { changeM1Password(byteArray) }
    }

    /**
     * 读M1卡
     */
    suspend fun readM1(data: ByteArray, listener: ReadCardListener) {
        sendStatus(StatusCode.M1_READ_START.code, StatusCode.M1_READ_START.msg)
        withContext(Dispatchers.IO) {
            // The request must be exactly 9 bytes: bytes 0–7 are the key passed to
            // authenticateM1Key, and byte 8 selects the block.
            if (data.size != 9) {
                sendStatus(StatusCode.M1_READ_FAIL.code, StatusCode.M1_READ_FAIL.msg)
                sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.LOCAL_DATA_ERROR.msg)
                return@withContext
            }
            // 存放读到的M1卡数据的容器
            val m1Data: ByteArray
            // 是否是读取单个数据块
            val singleBlock = data[8] in 0..3

            val key = ByteArray(8)
            System.arraycopy(data, 0, key, 0, 8)
            // 先验证密码是否正确
            if (!authenticateM1Key(key)) {
                // Failed authentication returns without sending a status here, so any failure
                // report has to come from authenticateM1Key.
                return@withContext
            }
            if (singleBlock) {
                // 读取单个数据块
                val readCmd = ByteArray(3)
                // The read request is three bytes: the command byte, data[0], then the block
                // number.
                readCmd[0] = 33
                readCmd[1] = data[0]
                readCmd[2] = data[8]
                UsbHidDevice.instance.usbWriteMsg(readCmd)
                val message = UsbHidDevice.instance.usbReadMsg(64)
                if (null == message
                    || message[0] != 33.toByte()
                    || message[1] != 0.toByte()
                ) {
                    sendStatus(StatusCode.M1_READ_FAIL.code, StatusCode.M1_READ_FAIL.msg)
                    sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                    return@withContext
                }
                m1Data = ByteArray(16)
                // Block data starts at reply offset 2, after the echoed command byte and the
                // status byte.
                System.arraycopy(message, 2, m1Data, 0, m1Data.size)
                // 读取数据成功
                sendStatus(StatusCode.M1_READ_SUCCESS.code, BytesUtils.bytesToHexString(m1Data))
                // The listener is called through handler.post, not directly from this IO
                // coroutine.
                handler.post { listener.onResultM1Data(m1Data) }
            } else {
                // 读取全部4个数据块（分块读取），读取失败的块以16个0填充
                val bos = ByteArrayOutputStream()
                var flag = true
                for (i in 0..3) {
                    val readCmdx = ByteArray(3)
                    readCmdx[0] = 33
                    readCmdx[1] = data[0]
                    readCmdx[2] = i.toByte()
                    UsbHidDevice.instance.usbWriteMsg(readCmdx)
                    val messagex = UsbHidDevice.instance.usbReadMsg(64)
                    if (null == messagex
                        || messagex[0] != 33.toByte()
                        || messagex[1] != 0.toByte()
                    ) {
                        // A failed block does not stop the loop, and flag is reset at the end of
                        // each pass, so a bad reply blanks only its own block.
                        flag = false
                    }
                    if (flag) {
                        val blockx = ByteArray(16)
                        System.arraycopy(messagex, 2, blockx, 0, blockx.size)
                        bos.write(blockx)
                    } else {
                        val blockx = ByteArray(16)
                        bos.write(blockx)
                    }
                    flag = true
                }
                // The result is always 64 bytes, and success is reported even if all four reads
                // failed and the result is all zeros.
                m1Data = bos.toByteArray()
                bos.reset()
                bos.close()
                // 读取数据成功
                sendStatus(StatusCode.M1_READ_SUCCESS.code, BytesUtils.bytesToHexString(m1Data))
                handler.post { listener.onResultM1Data(m1Data) }
            }
        }
    }


    /**
     * 更改M1卡密码
     */
    suspend fun changeM1Password(data: ByteArray) {
        sendStatus(StatusCode.M1_UPPSW_START.code, StatusCode.M1_UPPSW_START.msg)
        withContext(Dispatchers.IO) {
            // The request must be exactly 14 bytes: bytes 0–7 are the key used if authentication
            // is needed, and bytes 8–13 are the six bytes sent to the card.
            if (data.size != 14) {
                sendStatus(StatusCode.M1_UPPSW_FAIL.code, StatusCode.M1_UPPSW_FAIL.msg)
                sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.LOCAL_DATA_ERROR.msg)
                return@withContext
            }
            // 构造代发送的数据包
            val tmp = ByteArray(2)
            System.arraycopy(data, 0, tmp, 0, tmp.size)
            // The packet is 9 bytes: the command byte, data[0..1], then data[8..13]; bytes 2–7 are
            // not sent.
            val cmd = byteArrayOf(35).plus(tmp)
            val so = ByteArray(6)
            System.arraycopy(data, 8, so, 0, so.size)
            val m1Data = cmd.plus(so)
            // 发送修改M1卡密码数据
            UsbHidDevice.instance.usbWriteMsg(m1Data)
            val message = UsbHidDevice.instance.usbReadMsg(64)
            // 修改密码失败、先验证密码
            if (null == message || message[0] != 35.toByte() || message[1] != 0.toByte()) {
                val key = ByteArray(8)
                System.arraycopy(data, 0, key, 0, 8)
                // 先验证密码是否正确
                if (!authenticateM1Key(key)) {
                    return@withContext
                }
                // 发送修改M1卡密码数据
                UsbHidDevice.instance.usbWriteMsg(m1Data)
                val messageAgain = UsbHidDevice.instance.usbReadMsg(64)
                if (null == messageAgain
                    || messageAgain[0] != 35.toByte()
                    || messageAgain[1] != 0.toByte()
                ) {
                    sendStatus(StatusCode.M1_UPPSW_FAIL.code, StatusCode.M1_UPPSW_FAIL.msg)
                    sendStatus(StatusCode.READCARD_FAILE.code, "改密失败")
                    return@withContext
                }
            }
            // 改密成功
            sendStatus(StatusCode.M1_UPPSW_SUCCESS.code, StatusCode.M1_UPPSW_SUCCESS.msg)
            sendStatus(StatusCode.READCARD_SUCCESS.code, "改密成功")
        }
    }

    /*
     * Writes a payload to an M1 card through a USB HID reader and reports each outcome as a pair of
     * status codes. Device I/O runs on the IO dispatcher: bytes 0..7 are authenticated first, then
     * byte 8 selects a one-block or three-block write, each sent as a 0x22 command and checked against
     * a 64-byte reply.
     */

    fun startM1WriteCard2(data: ByteArray) {
        coLaunch {
            sendStatus(StatusCode.M1_WRITE_START.code, StatusCode.M1_WRITE_START.msg)
            withContext(Dispatchers.IO) {
                // At least 10 bytes means the 9-byte header plus one payload byte; 57 is the
                // header plus 48 payload bytes, which fills the three-block path.
                if (data.size < 10 || data.size > 57) {
                    sendStatus(StatusCode.M1_WRITE_FAIL.code, StatusCode.M1_WRITE_FAIL.msg)
                    sendStatus(
                        StatusCode.READCARD_FAILE.code,
                        StatusCode.LOCAL_DATA_ERROR.msg
                    )
                    return@withContext
                }

                // A byte 8 of 0 to 3 is sent as the block number; any other value switches to
                // writing 16-byte chunks numbered 0, 1 and 2.
                val isBlock = data[8].toInt() in 0..3

                // The first eight bytes go to authentication; if it returns false, the work ends
                // with no further status sent from here.
                if (!authenticateM1Key(data.copyOfRange(0, 8))){
                    return@withContext
                }
                if (isBlock) {
                    var writeData = data.copyOfRange(9, data.size)

                    // 如果不足16字节，补齐
                    if (writeData.size < 16) {
                        writeData = BytesUtils.padTo16Multiple(writeData)
                    } else if (writeData.size > 16) {
                        // 如果超过16字节，截取前16字节
                        writeData = writeData.copyOfRange(0, 16)
                    }

                    // Command layout is 0x22, data[0], the block byte, then the 16 payload bytes.
                    val usbData = byteArrayOf(0x22, data[0], data[8]) + writeData

                    UsbHidDevice.instance.usbWriteMsg(usbData)

                    val msgData = UsbHidDevice.instance.usbReadMsg(64)

                    // Success needs a reply that echoes 0x22 and has 0x00 in its second byte.
                    if (msgData == null || msgData[0] != 0x22.toByte() || msgData[1] != 0x00.toByte()) {
                        sendStatus(StatusCode.M1_WRITE_FAIL.code, StatusCode.M1_WRITE_FAIL.msg)
                        sendStatus(StatusCode.READCARD_FAILE.code, "写卡失败")
                    } else {
                        sendStatus(StatusCode.M1_WRITE_SUCCESS.code, StatusCode.M1_WRITE_SUCCESS.msg)
                        sendStatus(StatusCode.READCARD_SUCCESS.code, "写卡成功")
                    }
                } else {
                    var writeData = data.copyOfRange(9, data.size)

                    // The loop below slices bytes 0 to 48, so the padded payload must hold at
                    // least 48 bytes.
                    writeData = BytesUtils.padToMultiple(writeData, 48)

                    var writeResult = true

                    for (i in 0 until 3) {
                        val sectorData = writeData.copyOfRange(i * 16, (i + 1) * 16)

                        val usbData = byteArrayOf(0x22, data[0], i.toByte()) + sectorData

                        UsbHidDevice.instance.usbWriteMsg(usbData)

                        val msgData = UsbHidDevice.instance.usbReadMsg(64)

                        // writeResult becomes false once any of the three replies fails
                        // and is never reset to true.
                        if (msgData == null || msgData[0] != 0x22.toByte() || msgData[1] != 0x00.toByte()) {
                            writeResult = false
                        }
                    }

                    if (!writeResult) {
                        sendStatus(StatusCode.M1_WRITE_FAIL.code, StatusCode.M1_WRITE_FAIL.msg)
                        sendStatus(StatusCode.READCARD_FAILE.code, "写卡失败")
                    } else {
                        sendStatus(StatusCode.M1_WRITE_SUCCESS.code, StatusCode.M1_WRITE_SUCCESS.msg)
                        sendStatus(StatusCode.READCARD_SUCCESS.code, "写卡成功")
                    }
                }
            }
        }
    }

}
