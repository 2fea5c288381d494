/*
 * Runs one read attempt on the reader's executor. For a new session it reports the find-card and
 * read-start statuses. It then either answers from the cached passport data when all three
 * document keys match, or drops that cache and opens the socket connection that carries the rest
 * of the read.
 */
package nfc.passport.reader

import android.os.SystemClock
import app.idcard.socket.SocketManager
import com.vallerex.constants.Constant
import com.vallerex.enums.StatusCode
import com.vallerex.utils.LogUtils

class ReadCardTask(
    val reader: NfcPassportReader,
    val notifyStatus: Boolean
) : Runnable {
    override fun run() {
        try {
            // When `notifyStatus` is true the start statuses are skipped, which matches
            // `scheduleReadTask` keeping the session's `startTime` and `sessionId`.
            if (!notifyStatus) {
                reader.reportStatus(
                    StatusCode.FIND_CARD_START.code,
                    StatusCode.FIND_CARD_START.msg
                )
                reader.reportStatus(
                    StatusCode.FIND_CARD_SUCCESS.code,
                    StatusCode.FIND_CARD_SUCCESS.msg
                )
                reader.reportStatus(StatusCode.READCARD_START.code, "读卡中...")
            }

            //判断缓存中有无数据
            if (Constant.isOpenLocalCache && reader.passportData?.documentNumber == reader.documentNumber
                && reader.passportData?.dateOfBirth == reader.dateOfBirth && reader.passportData?.dateOfExpiry == reader.dateOfExpiry){
                //使用缓存信息
                reader.passportData?.duration = SystemClock.elapsedRealtime() - reader.startTime
                // Duration counts from the `startTime` set in `scheduleReadTask`; for example, a
                // start at 1000 ms and arrival here at 1250 ms gives 250.
                reader.reportStatus(
                    StatusCode.READCARD_SUCCESS.code,
                    StatusCode.READCARD_SUCCESS.msg
                )
                // Message 1001 is sent to the reader's `mainHandler`, and `stopRequested` is set,
                // so a cache hit ends the session without opening a socket.
                reader.mainHandler.sendEmptyMessage(1001)
                reader.stopRequested = true
                return
            }

            //不使用缓存
            reader.passportData = null
            LogUtils.i(reader.logTag2, "socket开启")
            // The connection is given the reader itself, and any exception is reported as a
            // failure instead of escaping to the executor.
            SocketManager.connect(reader)
        } catch (e: Exception) {
            reader.reportStatus(StatusCode.READCARD_FAILE.code, "未知异常${e.message}")
            LogUtils.e(reader.logTag2, "未知异常${e.message}")
        }
    }
}
