/*
 * Serializable record of a String, four byte arrays and an Int count, each empty or zero by
 * default.
 */
package com.vallerex.bean

import java.io.Serializable

data class BLEDataCacheBean constructor(
    var dn: String = "",
    var bb11: ByteArray = byteArrayOf(),
    var bb12: ByteArray = byteArrayOf(),
    var bb13: ByteArray = byteArrayOf(),
    var bb21: ByteArray = byteArrayOf(),
    var count: Int = 0
) : Serializable {
}
