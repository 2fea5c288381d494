/*
 * Drives M1 card writes, key changes and reads through the SAM channel that ReadCardBase provides.
 * Each inner launcher takes a raw request array and reports a start status. Then, on the IO
 * dispatcher, it checks the array length, authenticates with the first eight bytes, wraps a
 * command with ApduCodec.packCommand and sends it with sendAndReadSAM2. A response counts as
 * accepted when byte 9 is 0x90. Each outcome is reported as two sendStatus calls: an
 * operation-specific code, then a general read-card code.
 */
package app.card.apdu

import app.card.ReadCardBase
import card.serial.io.ApduCodec
import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.BytesUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MultiCardReader : ReadCardBase() {

    inner class WriteCardLauncher(private val apdu: ByteArray) {
        suspend fun start() {
            sendStatus(StatusCode.M1_WRITE_START.code, StatusCode.M1_WRITE_START.msg)

            withContext(Dispatchers.IO) {
                // The request holds eight key bytes, a block byte at index 8 and at least one data
                // byte; 57 bytes leaves 48 data bytes, enough for three 16-byte blocks.
                if (apdu.size !in 10..57) {
                    sendStatus(StatusCode.M1_WRITE_FAIL.code, StatusCode.M1_WRITE_FAIL.msg)
                    sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.LOCAL_DATA_ERROR.msg)
                    return@withContext
                }

                // A block number 0..3 writes a single block; anything else writes three blocks in turn
                val cardBlock = when (apdu[8].toInt()) {
                    in 0..3 -> true
                    else -> false
                }

                // If authenticateM1Key returns false, the launcher returns at once and sends no
                // further status from this method.
                val keyContent = apdu.copyOfRange(0, 8)

                authenticateM1Key(keyContent).let {
                    if (!it) return@withContext
                }

                if (cardBlock) {

                    val msgBlock = apdu.copyOfRange(9, apdu.size)

                    var m1Content = msgBlock

                    // Single-block data is forced to exactly 16 bytes: 5 bytes are padded by
                    // padTo16Multiple, and 20 bytes are cut to their first 16.
                    if (m1Content.size < 16) {
                        m1Content = BytesUtils.padTo16Multiple(m1Content)
                    } else if (m1Content.size > 16) {
                        m1Content = m1Content.copyOfRange(0, 16)
                    }

                    // The command header is 0x22, 0, followed by request byte 0 and the block
                    // number taken from byte 8.
                    val msgApdu = byteArrayOf(0x22, 0) + byteArrayOf(apdu[0], apdu[8])

                    val un4Content = ApduCodec.packCommand(msgApdu + m1Content)

                    val readResponse = sendAndReadSAM2(un4Content, 64, 200)

                    // The size check keeps the index 9 read inside the response.
                    if (readResponse.size >= 10 && readResponse[9] == 0x90.toByte()) {

                        sendStatus(StatusCode.M1_WRITE_SUCCESS.code, StatusCode.M1_WRITE_SUCCESS.msg)

                        sendStatus(StatusCode.READCARD_SUCCESS.code, "写卡成功")

                    } else {
                        sendStatus(StatusCode.M1_WRITE_FAIL.code, StatusCode.M1_WRITE_FAIL.msg)
                        sendStatus(StatusCode.READCARD_FAILE.code, "写卡失败")
                    }
                    return@withContext
                }

                var status = false

                // The three slices below take bytes 0-15, 16-31 and 32-47 of this array, so the
                // padding must give at least 48 bytes; for example, 20 data bytes fill block 0 and
                // part of block 1.
                val padded = BytesUtils.padToMultiple(apdu.copyOfRange(9, apdu.size), 48)

                // Here the block number sent is the loop counter 0, 1, 2, not byte 8. Status turns
                // true if any single response has 0x90 and never turns false again, so one
                // accepted block is enough for a success report.
                for (i: Int in 0 until 3) {
                    val subBytes = padded.copyOfRange(i * 16, (i + 1) * 16)

                    val msgApdu = byteArrayOf(0x22, 0) + byteArrayOf(apdu[0], i.toByte())

                    val un4Content = ApduCodec.packCommand(msgApdu + subBytes)

                    val readResponse = sendAndReadSAM2(un4Content, 64, 200)

                    if (readResponse.size >= 10 && readResponse[9] == 0x90.toByte()) {
                        status = true
                    }
                }

                if (!status) {
                    sendStatus(StatusCode.M1_WRITE_FAIL.code, StatusCode.M1_WRITE_FAIL.msg)
                    sendStatus(StatusCode.READCARD_FAILE.code, "写卡失败")
                } else {
                    sendStatus(StatusCode.M1_WRITE_SUCCESS.code, StatusCode.M1_WRITE_SUCCESS.msg)
                    sendStatus(StatusCode.READCARD_SUCCESS.code, "写卡成功")
                }
            }
        }
    }

    inner class ChangePasswordLauncher(private val apdu: ByteArray) {
        suspend fun start() {
            sendStatus(StatusCode.M1_UPPSW_START.code, StatusCode.M1_UPPSW_START.msg)

            withContext(Dispatchers.IO) {

                // The request must be eight key bytes plus six bytes of new key data; its first
                // two bytes also go into the 0x23 command header.
                if (apdu.size != 14) {
                    sendStatus(StatusCode.M1_UPPSW_FAIL.code, StatusCode.M1_UPPSW_FAIL.msg)
                    sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.LOCAL_DATA_ERROR.msg)
                    return@withContext
                }


                val msgApdu = byteArrayOf(0x23, 0) + apdu.copyOfRange(0, 2)
                val passwordBytes = apdu.copyOfRange(8, apdu.size)

                // The command is built before authentication but sent only if authentication
                // succeeds.
                val password = ApduCodec.packCommand(msgApdu + passwordBytes)


                val keyContent = apdu.copyOfRange(0, 8)

                authenticateM1Key(keyContent).let {
                    if (!it) return@withContext
                }

                val readResponse = sendAndReadSAM2(password, 64, 200)

                if (readResponse.size >= 10 && readResponse[9] == 0x90.toByte()) {

                    sendStatus(StatusCode.M1_UPPSW_SUCCESS.code, StatusCode.M1_UPPSW_SUCCESS.msg)

                    sendStatus(StatusCode.READCARD_SUCCESS.code, "改密成功")

                } else {
                    sendStatus(StatusCode.M1_UPPSW_FAIL.code, StatusCode.M1_UPPSW_FAIL.msg)
                    sendStatus(StatusCode.READCARD_FAILE.code, "改密失败")
                }
            }
        }
    }

    inner class ReadCardLauncher(
        val apdu: ByteArray,
        val listener: ReadCardListener
    ) {
        suspend fun start() {
            sendStatus(StatusCode.M1_READ_START.code, StatusCode.M1_READ_START.msg)

            withContext(Dispatchers.IO) {


                // readCardBody gets the launcher itself, which carries apdu and listener; any
                // status after the start message comes from there.
                readCardBody(this@ReadCardLauncher)
            }
        }
    }
}
