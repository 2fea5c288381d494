/*
 * Holds the text fields and image bytes of one card record in a mutable data class, with defaults
 * on every field so an empty instance can be filled in later.
 */
package com.vallerex.bean

/**
 * Only fingerPrint may be null, and the generated equals compares the arrays by reference.
 */
data class YjzCard(
    //生日
    var birthday: String = "",
    //证件类型
    var cardType: String = "",
    var endDate: String = "",
    //往来次数、场次
    var historicalNumber: String = "",
    //证件号码
    var id: String = "",
    //姓名（中文）
    var nameChinese: String = "",
    //名称（英文）
    var nameEnglish: String = "",
    //其他名称
    var nameEnglishAdd: String = "",
    //持证人国籍或所属国
    var nationlity: String = "",
    //签注次数
    var renewalNumber: String = "",
    //性别
    var sex: String = "",
    var startDate: String = "",
    //卡版本
    var cardVersion: String = "",
    //签发机关
    var issue: String = "",
    //照片
    var image: ByteArray = byteArrayOf(),
    //指纹
    var fingerPrint: ByteArray? = null,
    var image_a: ByteArray = byteArrayOf(),
    var image_b: ByteArray = byteArrayOf(),
)
