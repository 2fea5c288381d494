/*
 * Routes each card-found callback by its type code. Type 2 requests a retry, and so does type 1
 * while a passport read is active. Otherwise type 1 scans the card on the reader's executor, and
 * type 4 is taken at once as an IC card with the given uid. Other codes are only logged.
 */
package app.card.reader

import app.card.ReadCardBase.HandlerCode
import com.vallerex.enums.StatusCode
import com.vallerex.listener.BleFindCardListener
import com.vallerex.utils.LogUtils

/**
 * Handles card-found events from the BLE reader.
 */
internal class FindCardListener(val reader: BlePassportReader) : BleFindCardListener {
    override fun onFindCard(type: Int, uid: String) {
        LogUtils.e(reader.tag, "onFindCard type:$type uid:$uid")
        when (type) {
            2 -> {
                reader.retryRequested = true
                reader.onRetry()
            }

            1 -> {
                if (reader.isPassport) {
                    reader.retryRequested = true
                    reader.onRetry()
                    return
                }
                // Scanning runs off the callback thread on reader.executor, and its Future is kept
                // in reader.pendingFuture.
                reader.pendingFuture = reader.executor.submit(CardScanTask(this))

            }

            4 -> {
                reader.sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)

                // IC card
                reader.icCardType = StatusCode.CARD_IC.code
                reader.uuid = uid
                reader.sendStatus(StatusCode.READCARD_SUCCESS.code, "\u5176\u4ed6\u7c7b\u578b\u5361\u7c7b\u578b\uff0c\u89e3\u7801\u5b8c\u6210")
                reader.handler.sendEmptyMessage(HandlerCode.MSG_UPDATE_NFC)
                reader.onReadSuccess()
            }
        }
    }
}
