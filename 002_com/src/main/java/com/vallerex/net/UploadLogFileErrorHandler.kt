/*
 * Turns any Throwable into a failed upload callback, passing its message or a fixed fallback text.
 */
package com.vallerex.net

import com.vallerex.utils.LogUtils

class UploadLogFileErrorHandler(
    val callBack:(Boolean, String) -> Unit
):(Throwable)->Unit{
    override fun invoke(throwable: Throwable) {
        LogUtils.e(throwable.message)
        callBack.invoke(
            false, if (throwable.message == null) "上传异常" else throwable.message!!
        )
    }
}
