package app.passport.callback2

import com.vallerex.talvadex.TalvaDexUtil
import com.vallerex.utils.LogUtils

/** Sends the passport session's trace lines to the SDK log. */
class LogCallback : TalvaDexUtil.LogCallback {
    override fun logCat(tag: String, msg: String) {
        LogUtils.i(tag, msg)
    }
}
