/*
 * Runs MIFARE Classic read, write and key-change commands on an NFC tag taken from an Android
 * intent, and reports progress and results as status codes through a ReadCardListener. init stores
 * the app id, device id, an optional server address and a combined SNH string in both Constant and
 * SpManager. The three transceive/transmit entry points each store the listener and intent, then
 * hand the command bytes to performM1Operation with mode 0 (read), 1 (write) or 2 (key change).
 * That method authenticates one sector with the given key on Dispatchers.IO, then performs the
 * mode's block operations. readCardStop marks the reader idle, closes the socket and drops the
 * listener.
 */
package app.nfc.m1

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.text.TextUtils
import app.card.ReadCardBase
import app.idcard.socket.SocketManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.extentions.RxLifeScope
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

/**
 * Card reader for MIFARE Classic tags, also registered as a socket data listener; the listener,
 * intent, handler, tag, idle flag and pendingFuture it uses are shared state inherited from
 * ReadCardBase.
 */
class M1CardReader : ReadCardBase(), SocketDataListener {

    init {
        // Every construction overwrites the global reader type, so the last reader created decides
        // what Constant reports.
        Constant.READCARD_TYPE = ReadCardType.NFC_M1
    }

    override fun init(
        context: Context,
        appid: String,
        ip: String,
        devicePort: Int,
        initListener: InitListener
    ) {
        // An empty device id aborts init before anything is stored, so earlier SpManager values
        // stay untouched.
        val deviceId = DevicesUtils.getDeviceId(context)
        if (TextUtils.isEmpty(deviceId)) {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        // Server address is replaced only when both values are usable; an empty ip or port 0 keeps
        // the previously stored address.
        if (ip.isNotEmpty() && devicePort != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = devicePort
            SpManager.serviceIp = ip
            SpManager.servicePort = devicePort
        }

        SpManager.token = "" // 清除token
        // For example, appid "a1" and device id "d9" give SNH "a1&nfc&d9".
        Constant.SNH = "${appid}&nfc&${deviceId}"
        SpManager.SNH = Constant.SNH
        SpManager.appid = appid
        SpManager.deviceId = deviceId
        initListener.onResponse(StatusCode.ININ_OK.code)
    }


    /**
     * M1卡读卡
     */
    override fun transceiveApdu(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
        // The listener is stored before the intent check, so a missing intent is reported after
        // any earlier listener has been replaced.
        this.readCardListener = readCardListener
        if (null == intent) {
            sendStatus(StatusCode.READCARD_FAILE.code, "M1卡操作失败")
            return
        }
        this.intent = intent
        // Mode 0 selects the read branch, which returns block data through onResultM1Data.
        performM1Operation(byteArray, 0)
    }

    /**
     * M1卡写卡
     */
    override fun transceiveApduAsync(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
        this.readCardListener = readCardListener
        if (null == intent) {
            // 防止没有给intent
            sendStatus(StatusCode.READCARD_FAILE.code, "M1卡操作失败")
            return
        }
        this.intent = intent
        // Mode 1 selects the write branch; data starts at byte 9 of the command, so byte 8 must be
        // present even when it is not a valid block index.
        performM1Operation(byteArray, 1)
    }

    /**
     * M1卡改密
     */
    override fun transmitApdu(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
        this.readCardListener = readCardListener
        if (null == intent) {
            sendStatus(StatusCode.READCARD_FAILE.code, "M1卡操作失败")
            return
        }
        this.intent = intent
        // Mode 2 selects the key-change branch, where bytes 8 to 13 carry the new key instead of a
        // block index.
        performM1Operation(byteArray, 2)
    }

    override fun readCardStop() {
        // 设置闲置
        LogUtils.i(tag,"读卡关闭")
        // Setting idle first marks the reader as stopped before the socket and any pending task
        // are shut down.
        idle = true
        //关闭socket连接
        SocketManager.closeSocket()
        //同时 cancel 对应的 Future
        pendingFuture?.let {
            if (!it.isDone) {
                // cancel(true) may interrupt the running task; a task that has already finished is
                // left alone.
                it.cancel(true)
            }
        }
        // Clearing the listener turns later readCardListener?. calls into no-ops, so results
        // posted after a stop are dropped.
        readCardListener = null
    }

    /**
     * Command layout: byte 0 is the sector, byte 1 is the key type (0 selects key A, any other
     * value key B), bytes 2 to 7 are the 6-byte key, and byte 8 onward depends on the mode.
     * Commands shorter than 8 bytes make copyOfRange throw.
     */
    fun performM1Operation(apdu: ByteArray, mode: Int) {
        try {
            LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
            val nfcTag: Tag? = intent?.getParcelableExtra(NfcAdapter.EXTRA_TAG)
            val techList: Array<String>? = nfcTag?.techList
            // The JSON is used only for the log line; a serialization failure just logs an empty
            // string.
            val techJson = try {
                JsonUtils.gson.toJson(techList)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                ""
            }
            LogUtils.i(tag, "NFC标签： ${techJson}")

            // A null tag or tech list makes this false, so the command is rejected as an
            // unsupported card type.
            if (techList?.contains("android.nfc.tech.MifareClassic") == true) {
                val mifareClassic = MifareClassic.get(nfcTag)
                RxLifeScope().launch({
                    withContext(Dispatchers.IO) {
                        val sector = apdu[0].toInt()
                        val type = apdu[1].toInt()
                        val password = apdu.copyOfRange(2, 8)
                        // Byte 8 counts as a block index only when it is 0 to 3. Any other value,
                        // or a missing byte, switches reads to four blocks and writes to three.
                        val hasIndex = apdu.size > 8 && apdu[8] in 0..3
                        val blockIndex = if (hasIndex && apdu[8] != 0xFF.toByte()) apdu[8]
                            .toInt() else -1

                        LogUtils.i(
                            tag,
                            "扇区索引：${sector}，块索引：${blockIndex}，密钥类型：${type}，密钥：******"
                        )

                        val success = if (type == 0) {
                            mifareClassic.authenticateSectorWithKeyA(sector, password)
                        } else {
                            mifareClassic.authenticateSectorWithKeyB(sector, password)
                        }

                        // The failure status is reported twice, once specific and once generic,
                        // and the return skips all mode work.
                        if (!success) {
                            sendStatus(StatusCode.M1_PSW_FAIL.code, StatusCode.M1_PSW_FAIL.msg)
                            sendStatus(StatusCode.READCARD_FAILE.code, "M1卡认证失败")
                            return@withContext
                        }

                        // 认证完成 根据模式进行 读卡 写卡 改密操作
                        when (mode) {
                            0 -> { // 读卡

                                sendStatus(StatusCode.M1_READ_START.code, StatusCode.M1_READ_START.msg)

                                // sectorToBlock gives the sector's first absolute block. For
                                // example, with sector 1 and index 2 on a 1K card, that is 4, so
                                // block 6 is read.
                                if (hasIndex) {  // 读取单个块
                                    // 读取单个块 自动填充16个字节数据
                                    val block = blockIndex + mifareClassic.sectorToBlock(sector)
                                    val data = mifareClassic.readBlock(block)
                                    val bytes = BytesUtils.padTo16Multiple(data)
                                    handler.post {
                                        // 通知UI读取卡成功
                                        sendStatus(
                                            StatusCode.M1_READ_SUCCESS.code,
                                            StatusCode.M1_READ_SUCCESS.msg
                                        )
                                        sendStatus(StatusCode.READCARD_SUCCESS.code, "M1卡读取成功")
                                        readCardListener?.onResultM1Data(bytes)
                                    }
                                } else { // 读取扇区的前4个块
                                    // 读取4个块：block+0, block+1, block+2, block+3
                                    val output = ByteArrayOutputStream()
                                    // Reads four blocks from the start of the sector. Sector 2 on
                                    // a 1K card covers blocks 8 to 11, including its trailer, and
                                    // yields 64 bytes. A 16-block sector on a 4K card is read only
                                    // partly.
                                    for (i in 0 until 4) {
                                        val block = i + mifareClassic.sectorToBlock(sector)
                                        val data = mifareClassic.readBlock(block)
                                        output.write(BytesUtils.padTo16Multiple(data))
                                    }
                                    val bytes = output.toByteArray()
                                    output.reset()
                                    output.close()
                                    // Read results are posted through the handler, while the write
                                    // and key-change statuses are sent directly from the IO
                                    // context.
                                    handler.post {
                                        // 通知UI读取卡成功
                                        sendStatus(
                                            StatusCode.M1_READ_SUCCESS.code,
                                            StatusCode.M1_READ_SUCCESS.msg
                                        )
                                        sendStatus(StatusCode.READCARD_SUCCESS.code, "M1卡读取成功")
                                        readCardListener?.onResultM1Data(bytes)
                                    }
                                }
                            }

                            1 -> { // 写卡
                                sendStatus(StatusCode.M1_WRITE_START.code, StatusCode.M1_WRITE_START.msg)
                                if (hasIndex) {  // 写入一个块
                                    val block = blockIndex + mifareClassic.sectorToBlock(sector)
                                    // An index command shorter than 9 bytes makes copyOfRange(9,
                                    // size) throw. Otherwise the data is padded or cut so exactly
                                    // 16 bytes are written.
                                    var writeData = apdu.copyOfRange(9, apdu.size)
                                    if (writeData.size < 16) {
                                        // 小于16则填充到16字节
                                        writeData = BytesUtils.padTo16Multiple(writeData)
                                    } else if (writeData.size > 16) {
                                        // 大于16截取前16字节
                                        writeData = writeData.copyOfRange(0, 16)
                                    }
                                    mifareClassic.writeBlock(block, writeData)
                                    sendStatus(StatusCode.M1_WRITE_SUCCESS.code, StatusCode.M1_WRITE_SUCCESS.msg)
                                    sendStatus(StatusCode.READCARD_SUCCESS.code, "M1卡写卡成功")
                                } else { // 写入三个块
                                    // Byte 8 is skipped here too, so the payload always starts at
                                    // byte 9.
                                    val writeData = apdu.copyOfRange(9, apdu.size)
                                    val fullData = BytesUtils.padToMultiple(writeData, 48)
                                    // Only the first three blocks of the sector are written, so a
                                    // 4-block sector's trailer, block 3, is never touched. The
                                    // data is padded to a multiple of 48, and only its first 48
                                    // bytes are used.
                                    for (i in 0 until 3) {
                                        val block = i + mifareClassic.sectorToBlock(sector)
                                        val chunk = fullData.copyOfRange(i * 16, (i + 1) * 16)
                                        mifareClassic.writeBlock(block, chunk)
                                    }
                                    sendStatus(StatusCode.M1_WRITE_SUCCESS.code, StatusCode.M1_WRITE_SUCCESS.msg)
                                    sendStatus(StatusCode.READCARD_SUCCESS.code, "M1卡写卡成功")
                                }
                            }

                            2 -> { // 改密
                                sendStatus(StatusCode.M1_UPPSW_START.code, StatusCode.M1_UPPSW_START.msg)
                                // For the key change, bytes 8 to 13 are the new key, so this mode
                                // needs at least 14 bytes.
                                val pwdnew = apdu.copyOfRange(8, 14)
                                val blockCount = mifareClassic.getBlockCountInSector(sector)
                                // The trailer is the sector's last block: sector 1 on a 1K card
                                // gives 4 + 4 - 1 = 7, and sector 32 on a 4K card gives 128 + 16 -
                                // 1 = 143.
                                val trailerBlock = mifareClassic.sectorToBlock(sector) + blockCount - 1
                                val oldTrailer = mifareClassic.readBlock(trailerBlock)
                                // The key kept must read back: key A never does (so a change after
                                // key B fails), key B only where the trailer's access bits C1 C2 C3
                                // are 000, 010 or 001; otherwise it reads as zeros and would be lost.
                                val access = (oldTrailer[7].toInt() shr 5 and 4) or (oldTrailer[8].toInt() shr 2 and 2) or (oldTrailer[8].toInt() shr 7 and 1)
                                if (type != 0 || access > 2) {
                                    sendStatus(StatusCode.M1_UPPSW_FAIL.code, StatusCode.M1_UPPSW_FAIL.msg)
                                    sendStatus(StatusCode.READCARD_FAILE.code, "M1卡改密失败")
                                    return@withContext
                                }
                                val newTrailer = ByteArray(16)

                                // The trailer holds key A in bytes 0 to 5, access bytes in 6 to 9
                                // and key B in 10 to 15. The authenticated key type chooses which
                                // key is replaced, and the other key's bytes are copied as
                                // readBlock returned them.
                                if (type == 0) {
                                    System.arraycopy(pwdnew, 0, newTrailer, 0, 6) // 新密码A → [0–5]
                                    System.arraycopy(oldTrailer, 10, newTrailer, 10, 6) // 保留原密码B → [10–15]
                                } else {
                                    System.arraycopy(oldTrailer, 0, newTrailer, 0, 6) // 保留原密码A → [0–5]
                                    System.arraycopy(pwdnew, 0, newTrailer, 10, 6) // 新密码B → [10–15]
                                }
                                // The access bytes are copied unchanged, so the key change does
                                // not alter the sector's permissions.
                                System.arraycopy(oldTrailer, 6, newTrailer, 6, 4) // 保持原有控制字节

                                mifareClassic.writeBlock(trailerBlock, newTrailer)
                                sendStatus(StatusCode.M1_UPPSW_SUCCESS.code, StatusCode.M1_UPPSW_SUCCESS.msg)
                                sendStatus(StatusCode.READCARD_SUCCESS.code, "M1卡改密成功")
                            }

                            else -> sendStatus(StatusCode.READCARD_FAILE.code, "暂不支持该操作")
                        }

                    }
                }, {
                    // Reports the throwable's message with both an M1 error code and the generic
                    // failure code.
                    sendStatus(
                        StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + it.message
                    )
                    sendStatus(StatusCode.READCARD_FAILE.code, "读卡异常：${it.message}")
                }, {
                    // The tag is connected here only if it is not already connected, because the
                    // transceive calls in the main block need an open connection.
                    if (!mifareClassic.isConnected) {
                        mifareClassic.connect()
                    }
                }, {
                    // Closes the tag connection if it is still open.
                    if (mifareClassic.isConnected) {
                        mifareClassic.close()
                    }
                })
            } else {
                sendStatus(StatusCode.READCARD_FAILE.code, "M1卡操作不支持的类型卡")
            }
        } catch (ex: Exception) {
            // This catch covers only the code run before launch: tag extraction, tech listing and
            // MifareClassic.get.
            sendStatus(
                StatusCode.READCARD_FAILE.code, "M1卡操作失败," + ex.message
            )
        }
    }
}
