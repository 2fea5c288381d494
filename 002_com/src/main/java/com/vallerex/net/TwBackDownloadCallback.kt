/*
 * Logs whether the tw_back download succeeded; after a failure it deletes the target file so
 * nothing is left.
 */
package com.vallerex.net

import com.vallerex.utils.LogUtils
import java.io.File

class TwBackDownloadCallback(private val file: File) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, msg: String) {
        if (success) {
            LogUtils.e("下载tw_back成功")
        } else {
            LogUtils.e("下载tw_back失败")
            if (file.exists())
                file.delete()
        }
    }
}
