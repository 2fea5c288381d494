package com.vallerex.listener

/** What SocketManager reports about the connection to the decoding server. */
interface SocketDataListener {
    fun onSocketOK()

    fun onSocketError(code: Int)

    fun onSocketWriteError()

    fun onSocketReadError()
}
