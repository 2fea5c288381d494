/*
 * Pairs a Long timestamp with a growable byte buffer in one serializable record.
 */
package com.vallerex.bean

import java.io.ByteArrayOutputStream
import java.io.Serializable

data class BLEDataBean constructor(var lastTime: Long = 0L, var dataByteArray: ByteArrayOutputStream = ByteArrayOutputStream()) : Serializable {
}
