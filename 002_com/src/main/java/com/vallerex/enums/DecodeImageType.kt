/*
 * Pairs each image decoding mode with a numeric code, starting at 1, and a short label.
 */
package com.vallerex.enums

enum class DecodeImageType(val codeType: Int, val codeTypeName: String) {
    NO_IMAGE(1, "dn0"),
    SERVER_DECODE(2, "dn1"),
    LOCAL_DECODE(3, "dn2"),
    SERVER_DECODE_FINGER(4, "dn1Finger"),
    LOCAL_DECODE_FINGER(5, "dn2Finger"),
    LOCAL_DECODE_4(6, "dn4")
}
