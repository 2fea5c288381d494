/*
 * Serializable result: a type string and four IdCardData slots, defaulting to empty and null.
 */
package com.vallerex.bean

import java.io.Serializable

data class ResultData(
    var type: String = "",
    var idCard: IdCardData? = null,//身份证
    var gatCard: IdCardData? = null,
    var yjzNewCard: IdCardData? = null,
    var yjzOldCard: IdCardData? = null
) :Serializable
