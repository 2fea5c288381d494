/*
 * Immutable response record with a success flag, message, expiry time, an IdCardData and several
 * string tags.
 */
package com.vallerex.bean

data class RepLastSocketData(
    val dataType: String,
    val expireTime: Long,
    val flag: String,
    val idCard: IdCardData,
    val link: String,
    val msg: String,
    val msid: String,
    val sbm: String,
    val success: Boolean,
    val type: String
)
