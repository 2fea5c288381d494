package com.vallerex.bean

/**
 * One line the decoding server pushes during a passport or ID read: its type, the command bytes in
 * data (or several in dataMulti), the session uid to echo back, the secure-messaging counter ssc,
 * and code/msg for errors.
 */
data class SDKMsgBean(
    var type: String = "",
    var msg: String = "",
    var code: String = "",
    var data: ByteArray = byteArrayOf(),
    var dataMulti: List<ByteArray>? = null,
    var ssc: Long = 0,
    var uid: String = "",
)
