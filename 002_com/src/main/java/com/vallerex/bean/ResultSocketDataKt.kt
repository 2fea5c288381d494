/*
 * Classifies response messages by substring, and the expiry check also wipes the cached token.
 */
@file:JvmName("ResultSocketDataKt")

package com.vallerex.bean

import com.vallerex.cache.SpManager

fun isTokenExpired(msg: String): Boolean {
    return msg.contains("token已过期").also {
        // Cleared only when the phrase matched.
        if (it) SpManager.token = ""
    }
}

fun isBusy(msg: String): Boolean {
    return msg.contains("繁忙") || msg.contains("sam返回失败")
}

fun isOutTime(msg: String): Boolean {
    return msg.contains("超时")
}
