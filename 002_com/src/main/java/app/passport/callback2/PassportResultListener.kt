/*
 * Applies the same mapping to a CardReaderSession: TalvaDex fields are copied into a fresh
 * TalvaDexData stored on the session, and the session's state messages report the outcome.
 * duration is elapsedRealtime at callback time minus the session's startTime, so startTime has to
 * be recorded when the read begins. For example, a start at 5000 ms and a callback at 6200 ms give
 * 1200 ms.
 */
package app.passport.callback2

import android.os.SystemClock
import com.vallerex.bean.TalvaDexData
import com.vallerex.enums.StatusCode
import com.vallerex.talvadex.TalvaDex
import com.vallerex.talvadex.TalvaDexCallback
import com.vallerex.utils.LogUtils

/**
 * 护照结果监听器
 */
class PassportResultListener(private val cardReader: CardReaderSession) :
    TalvaDexCallback {

    /**
     * 护照数据读取完成回调
     * @param passport 解析后的护照对象
     */
    override fun result(passport: TalvaDex?) {
        // passport 为 null 时结果为 null
        cardReader.passportData = passport?.let { ep ->
            TalvaDexData().apply {
                nameOfHolder = ep.nameOfHolder
                primaryIdentifier = ep.primaryIdentifier
                secondaryIdentifier = ep.secondaryIdentifier
                gender = ep.gender
                dateOfBirth = ep.dateOfBirth
                nationality = ep.nationality
                dateOfExpiry = ep.dateOfExpiry
                documentNumber = ep.documentNumber
                headBitmap = ep.headBitmap
                mrz = ep.mrz
                personNumber = ep.personNumber
                idNumber = ep.idNumber
                image = ep.image
            }
        }

        // On success the state message is sent first, then empty message 1002 goes to the session
        // handler. A null result sends only the READCARD_FAILE state message.
        cardReader.passportData?.let { data ->
            data.duration = SystemClock.elapsedRealtime() - cardReader.startTime
            cardReader.sendStateMessage(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            cardReader.handler.sendEmptyMessage(1002)
        } ?: run {
            cardReader.sendStateMessage(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
        }
    }

    /** 日志捕获回调 */
    override fun logCat(tag: String, msg: String) {
        LogUtils.i(tag, msg)
    }
}
