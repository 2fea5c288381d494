/*
 * Turns a Throwable into a false result on the wrapped download callback, passing its message or a
 * fixed fallback text when null.
 */
package com.vallerex.net

class DownloadErrorCallback(private val callback: (Boolean, String) -> Unit) : (Throwable) -> Unit {

    override fun invoke(it: Throwable) {
        it.message.run {
            if (this != null) {
                callback.invoke(false, this)
            } else {
                callback.invoke(false, "下载异常")
            }
        }
    }
}
