/*
 * Enumerates network transports, numbered 0 to 3, each named after its constant.
 */
package com.vallerex.enums

enum class NetType(val codeType: Int, val codeTypeName: String) {
    TCP_SOCKET(0, "TCP_SOCKET"),
    HTTP_S(1, "HTTP_S"),
    WEB_SOCKET(2, "WEB_SOCKET"),
    MQTT(3, "MQTT")
}
