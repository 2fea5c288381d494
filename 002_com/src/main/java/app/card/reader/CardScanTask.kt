/*
 * Identifies a card the reader has found by trying CARD_SB, then CARD_BANK, then CARD_LCT, each
 * only when Constant enables that type. The first match fills the reader's icCardType and uuid, sends
 * READCARD_SUCCESS, posts message 1004 to its handler and calls onReadSuccess, which ends the
 * task. icCardType holds -1 until a match, and each later attempt checks it.
 */
package app.card.reader

import android.text.TextUtils
import app.card.ReadCardBase.HandlerCode
import app.nfc.socialcard.SocialSecurityCardReader
import com.vallerex.constants.Constant
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.StatusCode
import com.vallerex.local.ble.Ble2Manager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import org.json.JSONObject

internal class CardScanTask(private val listener: FindCardListener) : Runnable {
    override fun run() {
        val r = listener.reader
        // The -1 reset is what lets the later branches run, because a slot left over from an
        // earlier card would make them skip.
        r.icCardType = -1

        if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB)) {
            val t = BleApduTransceiver()
            val ssr = SocialSecurityCardReader
            // Any exception during the exchange collapses into a failure pair, so the task falls
            // through to the bank attempt instead of ending.
            val result: Pair<Boolean, String> = try {
                // This is an ISO 7816 SELECT-by-name command, and a reply that isSuccessResponse
                // rejects ends this branch as a failure.
                val selectCmd = BytesUtils.hexStringToBytes("00A404000F7378312E73682EC9E7BBE1B1A3D5CF")
                val resp = t.transceive(selectCmd)
                if (!ssr.isSuccessResponse(resp)) {
                    Pair(false, "")
                } else {
                    val data = JSONObject()
                    val ok = ssr.readEf05Info(data, t)
                    // This counts as a match only if readEf05Info returns true and filled a
                    // non-empty cardNum, and the whole JSON object then becomes the uuid.
                    if (ok && !TextUtils.isEmpty(data.optString("cardNum", ""))) {
                        Pair(true, data.toString())
                    } else {
                        Pair(false, "")
                    }
                }
            } catch (e: Exception) {
                Pair(false, "")
            }

            if (result.first) {
                r.icCardType = StatusCode.CARD_SB.code
                r.uuid = result.second
                r.sendStatus(StatusCode.READCARD_SUCCESS.code, "\u5176\u4ed6\u7c7b\u578b\u5361\u7c7b\u578b\uff0c\u89e3\u7801\u5b8c\u6210")
                r.handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_NFC)
                r.onReadSuccess()
                return
            }
        }

        if (r.icCardType == -1 && Constant.hasEnableCardScanType(EnableCardScanType.CARD_BANK)) {
            val aid = r.pbocUtil.pbocAppSelect()
            // A negative result from pbocAppSelect skips the bank attempt.
            if (aid >= 0) {
                val data = r.pbocUtil.pbocCertificateNum()
                val hasCardData = data.isNotEmpty()
                data["transDetail"] = r.pbocUtil.pbocGetTransDetail()
                // A serialisation error is logged and leaves an empty string as the uuid.
                val tradeInfoJson = try {
                    JsonUtils.gson.toJson(data)
                } catch (e: Exception) {
                    LogUtils.e("JsonUtils", "\u6570\u636e\u89e3\u6790\u9519\u8bef\uff1a ${e.message}")
                    ""
                }
                if (hasCardData) {
                    r.icCardType = StatusCode.CARD_BANK.code
                    r.uuid = tradeInfoJson
                    r.sendStatus(StatusCode.READCARD_SUCCESS.code, "\u5176\u4ed6\u7c7b\u578b\u5361\u7c7b\u578b\uff0c\u89e3\u7801\u5b8c\u6210")
                    r.handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_NFC)
                    r.onReadSuccess()
                    return
                }
            }
        }

        if (r.icCardType == -1 && Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT)) {
            r.sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
            val ble = Ble2Manager.init
            ble.sendData(NfcCommands.seidCmd111 + byteArrayOf(0x00, 0xB0.toByte(), 0x85.toByte(), 0x00, 0x00))
            val ret = ble.readDataSync(1000)
            // A null, empty or under-20-byte reply reports READCARD_FAILE and ends the task, which
            // also keeps the copy of bytes 8 to 15 in range.
            if (ret == null || ret.isEmpty() || ret.size < 20) {
                r.sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                return
            }
            val subBytes = ret.copyOfRange(8, 16)
            val uuid = BytesUtils.bytesToHexString(subBytes)
            r.uuid = uuid

            // Characters 4 to 7 of the uuid pick the subtype: 6604 gives CARD_LCT_STUDENT, 6605
            // gives CARD_LCT_OLD, and any other 66xx gives CARD_LCT_NORMAL. For example, 6612
            // gives the normal type, while 7704 leaves icCardType at -1.
            val startCode = r.uuid.subSequence(4, 8).toString()
            if (startCode == "6604") {
                r.icCardType = StatusCode.CARD_LCT_STUDENT.code
            } else if (startCode == "6605") {
                r.icCardType = StatusCode.CARD_LCT_OLD.code
            } else if (startCode.startsWith("66")) {
                r.icCardType = StatusCode.CARD_LCT_NORMAL.code
            }

            // Without a recognised prefix no success status is sent, and the task ends with icCardType
            // still at -1.
            if (r.icCardType != -1 && r.uuid.isNotEmpty()) {
                r.sendStatus(StatusCode.READCARD_SUCCESS.code, "\u5176\u4ed6\u7c7b\u578b\u5361\u7c7b\u578b\uff0c\u89e3\u7801\u5b8c\u6210")
                r.handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_NFC)
                r.onReadSuccess()
            }
        }
    }
}
