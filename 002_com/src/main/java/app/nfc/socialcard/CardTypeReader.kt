/*
 * Sends one read command to an ISO-DEP card, checks that the reply ends with NFcCmd.CMD_Footer,
 * and classifies the card by a two-byte code inside the card number before reporting both through
 * ReadCardListener.
 */
package app.nfc.socialcard

import android.nfc.tech.IsoDep
import app.nfc.m1.NfcTransceiver
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.BytesUtils

/**
 * 按类型码区分 LCT 学生卡/老卡/普通卡，并回调卡号
 */
object CardTypeReader {
    // 读取命令
    @JvmField
    val readCommand = byteArrayOf(0x00, 0xB0.toByte(), 0x85.toByte(), 0x00, 0x00)

    fun readCardType(isoDep: IsoDep, readCardListener: ReadCardListener): Boolean {
        // 1) 发送读取命令
        val response = NfcTransceiver.transceive(isoDep, readCommand) ?: return false
        val len = response.size
        if (len > 15) {
            // 2) 校验返回结果以 CMD_Footer 结尾
            if (response[len - 2] == NFcCmd.CMD_Footer[0] && response[len - 1] == NFcCmd.CMD_Footer[1]) {
                // 3) 提取卡号与类型码
                val socialCardNum = BytesUtils.bytesToHexString(response.copyOfRange(8, 16))
                val cardTypeCode = BytesUtils.bytesToHexString(response.copyOfRange(10, 12))
                if (cardTypeCode == "6604") {
                    // 学生卡
                    readCardListener.onReadCardState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                    readCardListener.onReadICCardSuccess(socialCardNum, StatusCode.CARD_LCT_STUDENT.code)
                } else if (cardTypeCode == "6605") {
                    // 老卡
                    readCardListener.onReadCardState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                    readCardListener.onReadICCardSuccess(socialCardNum, StatusCode.CARD_LCT_OLD.code)
                } else {
                    // 其余以 66 开头的视为普通卡
                    if (cardTypeCode.startsWith("66")) {
                        // 普通卡
                        readCardListener.onReadCardState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                        readCardListener.onReadICCardSuccess(socialCardNum, StatusCode.CARD_LCT_NORMAL.code)
                    } else {
                        readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                    }
                }
                // True once the footer matched, even when the code was not recognized and a
                // failure was reported.
                return true
            }
        }
        return false
    }
}
