package com.vallerex.talvadex

/**
 * 回调
 */
interface TalvaDexCallback {
    /**
     * @param talvaDex 读取结果
     */
    fun result(talvaDex: TalvaDex?)

    /**
     * @param tag 标记
     * @param msg 信息
     */
    fun logCat(tag: String, msg: String)
}
