/*
 * Completion handler for a ga_back download; it logs the outcome, and a failed download removes
 * the target file.
 */
package com.vallerex.net

import com.vallerex.utils.LogUtils
import java.io.File

class GaBackDownloadCallback(private val file: File) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, msg: String) {
        if (success) {
            LogUtils.e("下载ga_back成功")
        } else {
            LogUtils.e("下载ga_back失败")
            if (file.exists())
                file.delete()
        }
    }
}
