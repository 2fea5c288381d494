/*
 * Runs one read attempt for a SerialCardReader. It takes an 8-byte UUID from the find-card reply
 * it was given, or sends CMD_READ_UUID, and reports each stage through the session. If local
 * caching is on and the cached card has the same UUID, it reports success from the cache.
 * Otherwise it counts the attempt and opens a socket connection with the session. Most exits call
 * onRetry, or mark the session idle when autoRetry is set.
 */
package app.card.reader2

import android.os.SystemClock
import app.card.ReadCardBase.HandlerCode
import com.vallerex.constants.Constant
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.StatusCode
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils
import app.idcard.socket.SocketManager

/**
 * 读卡任务
 *
 * 读卡流程：读 UUID → 检查本地缓存 → 开启 socket
 */
class CardReadTask(
    private val session: SerialCardReader,
    private val readUUIDRes: ByteArray?
) : Runnable {

    override fun run() {
        try {
            // 提取 UUID（从找卡响应或重新读取）
            val uuidBytes: ByteArray? = readUUIDRes?.let { res ->
                val uuid = res.copyOfRange(3, 11)
                session.cardDataBytes = res.copyOfRange(11, res.size)
                if (BytesUtils.isByteArrayAllZero(session.cardDataBytes)) {
                    session.cardDataBytes = byteArrayOf()
                }
                uuid
            } ?: run {
                // Only the data half of the parsed reply is used. A reply with no data bytes
                // yields the two-byte 90 00 placeholder, which fails the size check below.
                val (_, data) = CardReader.initApdu.transceive(NFcCmd.CMD_READ_UUID)
                session.cardDataBytes = byteArrayOf()
                data
            }

            // This failure path always calls onRetry, whatever autoRetry is set to.
            if (uuidBytes == null || uuidBytes.size != 8) {
                session.sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                session.onRetry()
                return
            }

            session.uuid = BytesUtils.bytesToHexString(uuidBytes)
            Constant.count = 0
            LogUtils.i("readcard", "寻卡成功UID：${session.uuid}")
            session.startTime = SystemClock.elapsedRealtime()
            session.sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
            session.sendStatus(StatusCode.READCARD_START.code, "读卡中...")

            // --- 本地缓存：同一张卡快速复读 ---
            if (Constant.isOpenLocalCache && session.idCardData?.uuid == session.uuid) {
                Constant.OPEN_VOICE
                session.readStartTime = SystemClock.elapsedRealtime()
                session.idCardData?.distime = SystemClock.elapsedRealtime() - session.startTime
                session.sendStatus(StatusCode.READCARD_SUCCESS.code, "解码完成")
                session.handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_IMG)
                if (!session.autoRetry) {
                    session.onRetry()
                } else {
                    session.idle = true
                }
                return
            }
            session.idCardData = null
            // readStatus rises by one for each socket attempt. Once it exceeds 3, the task stops
            // connecting and reports failure with the SOCKET_SYS_CODE code appended.
            if (session.readStatus > 3) {
                LogUtils.i("readcard", "任务失败")
                session.sendStatus(
                    StatusCode.READCARD_FAILE.code,
                    "读卡失败" + StatusCode.SOCKET_SYS_CODE.code
                )
                if (!session.autoRetry) {
                    session.onRetry()
                } else {
                    session.idle = true
                }
                return
            }
            session.readStatus++
            LogUtils.i("readcard", "socket开启")
            SocketManager.connect(session)

        } catch (e: Exception) {
            // An exception anywhere in the attempt is reported with its message and then handled
            // like the other failures, through onRetry or the idle flag.
            session.sendStatus(StatusCode.READCARD_FAILE.code, "未知异常" + e.message)
            LogUtils.e("readcard", "未知异常" + e.message)
            if (!session.autoRetry) {
                session.onRetry()
            } else {
                session.idle = true
            }
        }
    }
}
