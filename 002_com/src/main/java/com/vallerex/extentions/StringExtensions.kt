/*
 * Hashes the string's UTF-8 bytes with MD5 and returns hex via BytesUtils, or an empty string if
 * MD5 is unavailable.
 */
package com.vallerex.extentions

import com.vallerex.utils.BytesUtils
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

fun String.toMD5(): String {
    val hexString = try {
        val md = MessageDigest.getInstance("MD5")
        md.update(this.toByteArray())
        val array = md.digest()
        BytesUtils.bytesToHexString(array)
    } catch (e: NoSuchAlgorithmException) {
        ""
    }
    return hexString
}
