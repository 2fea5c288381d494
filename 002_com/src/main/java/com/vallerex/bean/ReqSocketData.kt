/*
 * Carries one socket request: a nullable byte payload plus three string tags.
 */
package com.vallerex.bean

data class ReqSocketData(
    val data: ByteArray?,
    val dataType: String,
    val sbm: String,
    val type: String
)
