package com.vallerex.bean

import android.graphics.Bitmap
import java.io.Serializable

/***
 * 电子护照返回的数据
 */
data class TalvaDexData(
    /***
     * 姓名
     */
    var nameOfHolder: String = "",
    /***
     * 姓
     */
    var primaryIdentifier: String = "",
    /***
     * 名
     */
    var secondaryIdentifier: String = "",
    /***
     * 性别
     */
    var gender: String = "",
    /***
     * 出生日期
     */
    var dateOfBirth: String = "",
    /***
     * 国籍
     */
    var nationality: String = "",
    /***
     * 证件到期日期
     */
    var dateOfExpiry: String = "",
    /***
     * 证件号
     */
    var documentNumber: String = "",
    /***
     * 头像
     */
    var headBitmap: Bitmap? = null,
    /***
     * 真伪校验
     */
    var passiveAuth: Boolean = false,
    var chipAuth: Boolean = false,
    /***
     * 读卡耗时
     */
    var duration: Long = 0,
    /***
     * DG1数据
     */
    var mrz: String = "",
    /***
     * 人员编号
     */
    var personNumber: String = "",
    /***
     * 证件号码
     */
    var idNumber: String = "",
    /***
     * 图像数据
     */
    var image: ByteArray? = null,
    /***
     * ID
     */
    var uuid: String = "",
    /***
     * 签发机关
     */
    var issuesNumber: String = "00",
    /***
     * 证件签发地区
     */
    var place: String = "",
) : Serializable
