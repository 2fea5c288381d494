/*
 * Holds what one card read produces in a single mutable, serializable object: card text fields, a
 * portrait and, for passports and travel permits, extra fields, cover images and fingerprints.
 * Text fields default to an empty string and byte fields to an empty array, so only bitmap and
 * requestId can be null.
 */
package com.vallerex.bean

import android.graphics.Bitmap
import java.io.Serializable

/**
 * Only constructor properties take part in the generated equals, hashCode, toString and copy. Two
 * instances that differ only in the body properties below therefore compare equal.
 */
data class IdCardData(
    /** 读 勤务证 住址 */
    var address: String = "",
    /** 读 勤务证 出生日期 */
    var birthday: String = "",
    /** 读 勤务证 采集日期 */
    var dn: String = "",
    /** 读 勤务证 证件有效期限 */
    var endDate: String = "",
    /** 读 勤务证 身份证号 */
    var id: String = "",
    /** 读 勤务证 图片 */
    var image: ByteArray = byteArrayOf(),
    /** 读 勤务证 签发机关 */
    var issue: String = "",
    /** 读 勤务证 证件主号 */
    var msid: String = "",
    /** 读 勤务证 姓名 */
    var name: String = "",
    /** 读 勤务证 民族 */
    var nation: String = "",
    /** 读 勤务证 性别 */
    var sex: String = "",
    /** 读 勤务证 证件开始日期 */
    var startDate: String = "",
    /** 类型 */
    var type: Int = 0,
    var uuid: String = "",
//    护照、港澳通行证、台湾通行证字段
    /** 护照、港澳通行证、台湾通行证类型*/
    var cardType: String = "",
    /** 护照、港澳通行证、台湾通行证母证号码*/
    var historicalNumber: String = "",
    /** 护照、港澳通行证、台湾通行证中文姓名*/
    var nameChinese: String = "",
    /** 护照、港澳通行证、台湾通行证英文姓名(姓名拼音)*/
    var nameEnglish: String = "",
    /** 护照、港澳通行证、台湾通行证英文附加姓名*/
    var nameEnglishAdd: String = "",
    /** 护照、港澳通行证、台湾通行证国籍*/
    var nationlity: String = "",
    /** 护照、港澳通行证、台湾通行证换证次数*/
    var renewalNumber: String = "",
    /** 护照、港澳通行证、台湾通行证版本号*/
    var cardVersion: String = "",
    /** 港澳通行证、台湾通行证有效期*/
    var passCheckId: String = "",
    /** 港澳通行证、台湾通行证签发次数*/
    var issuesNumber: String = ""
) : Serializable {
    /**
     * Because it is declared in the body, copy() does not carry it over. A copy starts with 0
     * here, empty photo and fingerprint arrays, a null bitmap and an empty fingerPrintData list.
     */
    var distime: Long = 0

    //    护照、港澳通行证、台湾通行证人像贴图以及正反面贴封
    /** 护照、港澳通行证、台湾通行证人像*/
    @Transient
    var bitmap: Bitmap? = null

    /** 护照、港澳通行证、台湾通行证正贴封*/
    var frontPhoto: ByteArray = byteArrayOf()

    /** 护照、港澳通行证、台湾通行证反贴封*/
    var backPhoto: ByteArray = byteArrayOf()

    /** 台湾通行证指纹信息*/
    var fingerPrint: ByteArray = byteArrayOf()

    /** 接口返回信息requestId*/
    var requestId: String? = null

    /** 台湾通行证指纹信息保存*/
    var fingerPrintData: MutableList<FingerPrintData> = mutableListOf()
}
