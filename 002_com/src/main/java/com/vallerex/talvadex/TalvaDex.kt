package com.vallerex.talvadex

import android.graphics.Bitmap

/**
 * [TalvaDex]总类
 */
data class TalvaDex(
    // MRZ字段
    var nameOfHolder: String = "",
    var primaryIdentifier: String = "",
    var secondaryIdentifier: String = "",
    var gender: String = "",
    var dateOfBirth: String = "",
    var nationality: String = "",
    var dateOfExpiry: String = "",
    var documentNumber: String = "",

    var headBitmap: Bitmap? = null,
    var passiveAuth: Boolean = false,
    var chipAuth: Boolean = false,
    var duration: Long = 0,
    var mrz: String = "",
    var personNumber: String = "",
    var idNumber: String = "",
    var image: ByteArray? = null
)
