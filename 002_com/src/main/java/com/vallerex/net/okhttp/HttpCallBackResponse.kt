package com.vallerex.net.okhttp

/** The code and message an HTTP call ends with, parsed from the reply or made from the failure. */
data class HttpCallBackResponse(var code: Int = 0, var msg: String? = null) {
    /** The server accepted the post (code 200). */
    fun isSuccess() = code == 200
}
