/*
 * Serializable socket response: status code, message, session fields and optional card results.
 */
package com.vallerex.bean

import java.io.Serializable

data class ResultSocketData(
    val code: String,
    val msg: String,
    var type: String? = null,
    var token: String? = null,
    var requestId: String? = null,
    var idCard: IdCardDataResult? = null,
    var data: ByteArray? = null,
    var gatCard: IdCardDataResult? = null,
    var yjzNewCard: YjzCard? = null,
    var yjzOldCard: YjzCard? = null
) : Serializable {
    /**
     * Only a code of exactly "00" counts as success.
     */
    val isSuccess get() = "00" == code

    /**
     * Delegates, so an expiry message also clears the saved token.
     */
    val isTokenExpired get() = isTokenExpired(msg)
}
