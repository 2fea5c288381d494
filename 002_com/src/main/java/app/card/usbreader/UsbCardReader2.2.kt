/*
 * Writes a payload to an M1 card through a USB HID reader and reports each outcome as a pair of
 * status codes. Device I/O runs on the IO dispatcher: bytes 0..7 are authenticated first, then
 * byte 8 selects a one-block or three-block write, each sent as a 0x22 command and checked against
 * a 64-byte reply.
 */
package app.card.usbreader

import com.vallerex.enums.StatusCode
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.utils.BytesUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UsbCardReader2 {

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

                    UsbHidDevice.getInstance().usbWriteMsg(usbData)

                    val msgData = UsbHidDevice.getInstance().usbReadMsg(64)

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

                    var writeResult = false

                    for (i in 0 until 3) {
                        val sectorData = writeData.copyOfRange(i * 16, (i + 1) * 16)

                        val usbData = byteArrayOf(0x22, data[0], i.toByte()) + sectorData

                        UsbHidDevice.getInstance().usbWriteMsg(usbData)

                        val msgData = UsbHidDevice.getInstance().usbReadMsg(64)

                        // writeResult becomes true once any of the three replies reports success
                        // and is never reset to false.
                        if (msgData != null && msgData[0] == 0x22.toByte() && msgData[1] == 0x00.toByte()) {
                            writeResult = true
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
