/*
 * Completion handler for an id_bef_bg download that logs the result and, on failure, deletes the
 * target file if present.
 */
package com.vallerex.net

import com.vallerex.utils.LogUtils
import java.io.File

class IdBefBgDownloadCallback(private val file: File) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, msg: String) {
        if (success) {
            LogUtils.e("下载 id_bef_bg 成功")
        } else {
            LogUtils.e("下载 id_bef_bg 失败")
            if (file.exists())
                file.delete()
        }
    }
}
