/*
 * Runnable that sends a fixed command over the reader's serial link and, only on the exact
 * expected reply, marks the card found and reports success to the status and socket listeners.
 */
package app.passport.templates.task

import app.passport.session.ReaderManager
import com.vallerex.enums.StatusCode
import com.vallerex.utils.BytesUtils

/*
 * 寻卡任务
 * */
class CardSearchTask(val controller: DkPassportReader) : Runnable {
    override fun run() {
        val rst = BytesUtils.bytesToHexString(
            controller.serialManager.sendWithReturn(
                BytesUtils.hexStringToBytes("aa0d1600a4040c07a0000002471001"), 500
            )
        )
        if (rst.uppercase() == "AA03169000") {
            //应答成功 移除检索任务
            controller.serialManager.setOnReceiveDataListener(null)
            controller.cardFound = true
            // Drops every pending callback and message on the handler, so nothing queued there
            // runs after the card is found.
            controller.mainHandler.removeCallbacksAndMessages(null)
            controller.reportStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
            //卡片被找到
            ReaderManager.onCardFound(controller)
        }
    }
}
