/*
 * Holds a byte status code, a message and fingerprint bytes, which default to empty.
 */
package com.vallerex.bean

import java.io.Serializable

data class FingerPrintData(
    var code: Byte,
    var msg: String,
    var fingerPrint: ByteArray = ByteArray(0)
) : Serializable
