/*
 * Carries the fields of a card read as strings that default to empty, with endDate the only
 * required argument, plus image byte arrays; fingerPrint alone is nullable.
 */
package com.vallerex.bean

import java.io.Serializable

/**
 * Generated equals and hashCode compare the array fields by reference, not by content.
 */
data class IdCardDataResult(
    var id: String = "",
    var startDate: String = "",
    var birthday: String = "",
    var sex: String = "",
    var address: String = "",
    var name: String = "",
    var issue: String = "",
    var image: ByteArray = ByteArray(0),
    var endDate: String,
    var nation: String = "",
    var passCheckId: String = "",// 通行证号码
    var issuesNumber: String = "",//签发次数
    var cardType: String = "",
    var fingerPrint: ByteArray? = null,
    var image_a: ByteArray = ByteArray(0),
    var image_b: ByteArray = ByteArray(0)
) : Serializable {
    companion object {
        /** The card fields of a reply object. */
        fun getIdCardData(json: org.json.JSONObject): IdCardDataResult? =
            com.vallerex.utils.JsonUtils.fromJson(json.toString(), IdCardDataResult::class.java)
    }
}
