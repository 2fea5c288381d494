/*
 * Reads a social security card over ISO-DEP: readCard selects the application, builds an
 * identifier from the historical bytes, and on success fills a JSONObject from the EF05 records
 * before handing it to the listener. fillCardDetails and readEf05Info repeat the same
 * select-then-read sequence, the first through NfcTransceiver on the IsoDep in currentIsoDep, the
 * second through a caller-supplied Transceiver. Each response goes through isSuccessResponse, and
 * the first byte of a record picks the JSON key for its payload. readCard must run before
 * fillCardDetails because it sets currentIsoDep.
 */
package app.nfc.socialcard

import android.nfc.tech.IsoDep
import app.nfc.m1.NfcTransceiver
import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.BytesUtils
import org.json.JSONObject

/**
 * 社保卡读取（ISO-DEP）
 */
object SocialSecurityCardReader {
    // 发送 APDU 命令的通道接口
    interface Transceiver { fun transceive(command: ByteArray): ByteArray? }

    /**
     * Record reads sent after EF06 is selected; fillCardDetails only matches replies whose first
     * byte is 0x08, 0x09, 0x0A, 0x0B or 0x0D.
     */
    @JvmField
    val ef06Commands = arrayOf(
        "00B20A0003",
        "00B20B0003",
        "00B20D0006",
        "00B2080014",
        "00B2090020"
    )

    /**
     * Record reads sent after EF05 is selected; the key written is chosen from the reply's first
     * byte, not from the command's position in this array.
     */
    @JvmField
    val ef05Commands = arrayOf(
        "00B2010012",
        "00B2020003",
        "00B2030006",
        "00B2050006",
        "00B2060006",
        "00B207000B"
    )

    /**
     * Set by readCard and read with !! in fillCardDetails, so calling fillCardDetails first throws
     * NullPointerException.
     */
    @JvmField
    var currentIsoDep: IsoDep? = null
    fun readCard(isoDep: IsoDep, listener: ReadCardListener): Boolean {
        // 保存当前 ISO-DEP，供 fillCardDetails 使用
        currentIsoDep = isoDep
        // 1) 选择社保应用
        // 2) 历史字节超过 12 字节时取末 13 字节作为标识，否则取全部
        // 3) 选择成功后读取 EF05 信息并通过回调返回
        val selectSxxApp = BytesUtils.hexStringToBytes("00A404000F7378312E73682EC9E7BBE1B1A3D5CF")
        val selectResponse = NfcTransceiver.transceive(isoDep, selectSxxApp)
        val ats = isoDep.historicalBytes ?: ByteArray(0)
        // For 15 historical bytes, copyOfRange(2, 15) keeps the last 13; with exactly 13 both
        // branches give the whole array.
        val identifier = if (ats.size > 12) BytesUtils.bytesToHexString(ats.copyOfRange(ats.size - 13, ats.size)) else BytesUtils.bytesToHexString(ats)

        // Returns true whenever the select succeeded, even when an empty identifier led to a
        // failure callback; false means no listener call was made.
        if (isSuccessResponse(selectResponse)) {
            if (!identifier.isNullOrEmpty()) {
                val info = JSONObject()
                info.put("atrNum", identifier)
                // Records are added before the callbacks so the JSON passed to onReadICCardSuccess
                // already holds them; false skips EF06.
                fillCardDetails(info, false)
                listener.onReadCardState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                listener.onReadICCardSuccess(info.toString(), StatusCode.CARD_SB.code)
            } else {
                listener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
            }
            return true
        }
        return false
    }

    /**
     * Accepts a reply ending in status word 90 00; otherwise, including replies shorter than two
     * bytes, it searches the hex text for the application name sent in the select command.
     */
    fun isSuccessResponse(response: ByteArray?): Boolean {
        if (response == null) return false
        if (response.size >= 2) {
            val sw1 = response[response.size - 2]
            val sw2 = response[response.size - 1]
            if (sw1 == 0x90.toByte() && sw2 == 0x00.toByte()) return true
        }
        val hex = BytesUtils.bytesToHexString(response)
        return hex.contains("0F7378312E73682EC9E7BBE1B1A3D5CF")
    }

    fun readEf05Info(info: JSONObject, transceiver: Transceiver): Boolean {
        try {
            // 选择社保应用 → 选择 EF05
            val selectSx = BytesUtils.hexStringToBytes("00A404000F7378312E73682EC9E7BBE1B1A3D5CF")
            val respSx = transceiver.transceive(selectSx)
            // Returns false only when a select fails; a record that fails is skipped and the
            // method still ends in true.
            if (!isSuccessResponse(respSx)) return false
            val selectEf05 = BytesUtils.hexStringToBytes("00A4020002EF05")
            val respEf05 = transceiver.transceive(selectEf05)
            if (!isSuccessResponse(respEf05)) return false

            // 读取 EF05 内容并解析
            var i = 0
            while (i < ef05Commands.size) {
                val cmd = BytesUtils.hexStringToBytes(ef05Commands[i])
                val resp = transceiver.transceive(cmd)
                // The payload is bytes 2 up to size-2: a 7-byte reply starting with 0x03 gives
                // copyOfRange(2, 5), three bytes stored as canonicalVersion.
                if (resp != null && isSuccessResponse(resp)) {
                    val items = resp
                    when (items[0].toInt()) {
                        0x01 -> { info.put("identifier", BytesUtils.bytesToHexString(items.copyOfRange(2, items.size - 2))) }
                        0x02 -> { info.put("cardType", String(items.copyOfRange(2, items.size - 2))) }
                        0x03 -> { info.put("canonicalVersion", String(items.copyOfRange(2, items.size - 2))) }
                        0x05 -> { info.put("startTime", BytesUtils.bytesToHexString(items.copyOfRange(2, items.size - 2))) }
                        0x06 -> { info.put("endTime", BytesUtils.bytesToHexString(items.copyOfRange(2, items.size - 2))) }
                        0x07 -> { info.put("cardNum", String(items.copyOfRange(2, items.size - 2))) }
                    }
                }
                i++
            }
        } catch (e: Exception) {
        }
        return true
    }

    fun fillCardDetails(info: JSONObject, readSocialCardInfo: Boolean) {
        val isoDep = currentIsoDep!!
        // 进入应用并选择 EF05
        val selectSxxApp = BytesUtils.hexStringToBytes("00A404000F7378312E73682EC9E7BBE1B1A3D5CF")
        val sxxResp = NfcTransceiver.transceive(isoDep, selectSxxApp)
        if (!isSuccessResponse(sxxResp)) return

        val selectEf05 = BytesUtils.hexStringToBytes("00A4020002EF05")
        val ef05Resp = NfcTransceiver.transceive(isoDep, selectEf05)
        if (!isSuccessResponse(ef05Resp)) return

        // 读取 EF05 细节
        var i = 0
        while (i < ef05Commands.size) {
            val cmd = BytesUtils.hexStringToBytes(ef05Commands[i])
            val resp = NfcTransceiver.transceive(isoDep, cmd)
            if (resp != null && isSuccessResponse(resp)) {
                // Same byte-to-key mapping as readEf05Info: identifier, startTime and endTime are
                // stored as hex, the other three decoded as UTF-8 text.
                when (resp[0].toInt()) {
                    0x01 -> { info.put("identifier", BytesUtils.bytesToHexString(resp.copyOfRange(2, resp.size - 2))) }
                    0x02 -> { info.put("cardType", String(resp.copyOfRange(2, resp.size - 2))) }
                    0x03 -> { info.put("canonicalVersion", String(resp.copyOfRange(2, resp.size - 2))) }
                    0x05 -> { info.put("startTime", BytesUtils.bytesToHexString(resp.copyOfRange(2, resp.size - 2))) }
                    0x06 -> { info.put("endTime", BytesUtils.bytesToHexString(resp.copyOfRange(2, resp.size - 2))) }
                    0x07 -> { info.put("cardNum", String(resp.copyOfRange(2, resp.size - 2))) }
                }
            }
            i++
        }

        // EF06 is reached only when readSocialCardInfo is true, after the EF05 pass; a failed EF06
        // select returns with the EF05 keys already in info.
        if (readSocialCardInfo) {
            // 选择 EF06
            val selectEf06 = BytesUtils.hexStringToBytes("00A4020002EF06")
            val ef06Resp = NfcTransceiver.transceive(isoDep, selectEf06)
            if (!isSuccessResponse(ef06Resp)) return
            i = 0
            while (i < ef06Commands.size) {
                val cmd = BytesUtils.hexStringToBytes(ef06Commands[i])
                val resp = NfcTransceiver.transceive(isoDep, cmd)
                if (resp != null && isSuccessResponse(resp)) {
                    when (resp[0].toInt()) {
                        0x08 -> { val socialSecurityCardNum = "社会保障号码：" + String(resp.copyOfRange(2, resp.size - 2)) }
                        0x09 -> { val name = "姓名：" + String(resp.copyOfRange(2, resp.size - 2)) }
                        0x0A -> { val sex = "性别：" + String(resp.copyOfRange(2, resp.size - 2)) }
                        0x0B -> { val nation = "民族：" + BytesUtils.bytesToHexString(resp.copyOfRange(2, resp.size - 2)) }
                        0x0D -> { val birth = "出生日期：" + BytesUtils.bytesToHexString(resp.copyOfRange(2, resp.size - 2)) }
                    }
                }
                i++
            }
        }
    }
}
