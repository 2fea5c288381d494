/*
 * Maps a request Throwable to a false callback result, using fallback text when its message is
 * null.
 */
package com.vallerex.net

class SendMsgErrorCallback(private val callback: (Boolean, String) -> Unit) : (Throwable) -> Unit {

    override fun invoke(it: Throwable) {
        val msg = it.message
        if (msg != null) {
            callback.invoke(false, msg)
        } else {
            callback.invoke(false, "请求异常")
        }
    }
}
