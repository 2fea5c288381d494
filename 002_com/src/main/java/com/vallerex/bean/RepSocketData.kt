/*
 * Serializable response record in which only the nullable byte payload can be reassigned, and
 * equals compares that array by reference.
 */
package com.vallerex.bean

import java.io.Serializable

data class RepSocketData(
    var data: ByteArray?,
    val idCard: IdCardData?,
    val msg: String,
    val success: Boolean,
    val type: String,
    val code:String
) :Serializable
