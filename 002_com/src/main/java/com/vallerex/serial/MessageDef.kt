package com.vallerex.serial

/** Message codes of the serial layer; the channels create one before opening a port. */
class MessageDef {
    companion object {
        const val MSG_RECEIVE = 1
    }
}
