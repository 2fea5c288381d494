/*
 * Copies a parsed TalvaDex into a new TalvaDexData on the SamUsbReader, then reports either
 * success with the elapsed read time or failure. The reader's startTime must be set before result
 * runs, because duration is measured from it. logCat only forwards library log lines to LogUtils.
 */
package app.passport.callback2

import android.os.SystemClock
import com.vallerex.bean.TalvaDexData
import com.vallerex.enums.StatusCode
import com.vallerex.talvadex.TalvaDex
import com.vallerex.talvadex.TalvaDexCallback
import com.vallerex.utils.LogUtils

/**
 * 护照结果处理器
 *
 * 接收解析完成后的护照数据，映射到 TalvaDexData 中并通知读卡状态。
 */
class PassportResultHandler(private val context: SamUsbReader) : TalvaDexCallback {

    /**
     * 护照数据解析完成回调
     */
    override fun result(passport: TalvaDex?) {
        // A null passport leaves passportData null, and the block below reports that as
        // READCARD_FAILE.
        context.passportData = passport?.let { ep ->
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

        // duration is filled in before message 1002 goes to the reader's handler, so code handling
        // that message can read it; the failure branch sends no handler message.
        context.passportData?.let { data ->
            data.duration = SystemClock.elapsedRealtime() - context.startTime
            context.reportStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            context.handler.sendEmptyMessage(1002)
        } ?: run {
            context.reportStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
        }
    }

    /**
     * 日志捕获回调
     */
    override fun logCat(tag: String, msg: String) {
        LogUtils.i(tag, msg)
    }
}
