/*
 * Abstract fluent builder for reader settings. Every build method returns a ReadSettingBuilder so
 * calls can be chained. buildCreate ends the chain and yields the ReadCardOutMethod used for all
 * reading. Options cover card type, image format, logging, credentials and keys, server addresses,
 * caching, ping heartbeat, serial port, photo handling, reboot timing and card-access behaviour.
 */
package com.vallerex.readcard

import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType

/**
 * Concrete subclasses decide what each option stores and which options buildCreate reads. Several
 * parameters default to empty strings, so callers may omit them.
 */
abstract class ReadSettingBuilder {

    /**
     * @param readCardType 读卡类型
     */
    abstract fun buildReadCardType(readCardType: ReadCardType): ReadSettingBuilder

    /**
     * 设置图片格式
     */
    abstract fun buildDecodeImageType(decodeImageType: DecodeImageType): ReadSettingBuilder

    /**
     * @param openLog 是否开启日志
     */
    abstract fun buildOpenLog(openLog: Boolean,path:String): ReadSettingBuilder

    /**
     * @param openSound 是否开启读卡声音
     */
    abstract fun buildOpenSound(openSound: Boolean): ReadSettingBuilder

    /**
     * @param appid 授权信息
     */
    abstract fun buildAppId(appid: String="", appkey: String="", appsecret: String=""): ReadSettingBuilder

    /**
     * @param encryptionKey 加解密密钥
     */
    abstract fun buildEncodeKey(encryptionKey: String=""): ReadSettingBuilder

    /**
     * @param userKey  用户密钥
     * @param userType 用户类型
     */
    abstract fun buildUserKeyType(userKey: String="", userType: String=""): ReadSettingBuilder
    /**
     * 配置服务器IP和端口
     */
    abstract fun buildIpAndPort(ip:String,port:Int): ReadSettingBuilder

    /**
     * Takes a second server address in the same ip and port form as buildIpAndPort.
     */
    abstract fun buildStandbyIpAndPort(ip:String,port:Int):ReadSettingBuilder
    /**
     * Takes the same ip and port pair as the two methods above and also returns the builder for
     * chaining.
     */
    abstract fun buildRemoveIpAndPort(ip:String,port:Int):ReadSettingBuilder
    /**
     * 是否重复返回身份证结果
     */
    abstract fun buildResultRepeatIdCard(resultRepeatIdCard:Boolean): ReadSettingBuilder
    /**
     * 是否开启本地缓存
     */
    abstract fun buildOpenLocalCache(openLocalCache:Boolean):ReadSettingBuilder

    /**
     * 是否开启ping网络检测
     * gapTime 间隔时间
     * isOpen : true 开启,false 关闭
     */
    abstract fun buildPingNetHeartbeat(isOpen:Boolean,gapTime:Long):ReadSettingBuilder

    /**
     * 串口配置
     * @param deviceFilePath 串口设备地址
     * @param baudrate 波特率
     */
    abstract fun buildSerialPort(deviceFilePath: String, baudrate: Int): ReadSettingBuilder

    /**
     * 启用的证件扫描类型
     */
    abstract fun buildEnableCardScanType(vararg elements:EnableCardScanType):ReadSettingBuilder

    /**
     * 身份证是否需要照片
     */
    abstract fun buildNeedIdCardPhoto(isPhoto:Boolean):ReadSettingBuilder

    /**
     * @param isDel 是否去除身份证照片白色背景
     */
    abstract fun buildDelIdCardPhotoWhiteBg(isDel: Boolean):ReadSettingBuilder

    /**
     * @param cameraId 相机id
     */
    @Deprecated("")
    abstract fun buildCameraId(cameraId: Int, displayOrientation: Int): ReadSettingBuilder

    /**
     * Passport counterpart of buildNeedIdCardPhoto, taking the same single Boolean.
     */
    abstract fun buildNeedPassportPhoto(isPhoto:Boolean):ReadSettingBuilder

    /**
     *设置SM4秘钥
     * @param keyHex：hex
     */
    @Deprecated("")
    abstract fun buildSM4Key(keyHex: String): ReadSettingBuilder


    /**
     *是否异步返回接口结果
     */
    abstract fun buildIsAsynApiResult(isAsyn:Boolean):ReadSettingBuilder

    /**
     * 设备重启时间
     */
    abstract fun buildReBootGatTime(gatTime:Long):ReadSettingBuilder

    /**
     * 配置SAM卡编码
     */
    abstract fun buildSAMCode(samCode: ByteArray):ReadSettingBuilder

    /**
     * 是否需要移卡
     */
    abstract fun buildIsNeedMoveCard(isMove:Boolean):ReadSettingBuilder

    /**
     * 是否开启全部扇区
     */
    abstract fun buildIsOpenAllSector(isOpen:Boolean):ReadSettingBuilder
    /**
     * Both URL strings, qyWxUrl and dingUrl, are supplied together in one call.
     */
    abstract fun buildQyWxGroupUrl(qyWxUrl:String,dingUrl:String):ReadSettingBuilder
    /**
     * 创建读卡实例
     */
    abstract fun buildCreate(): ReadCardOutMethod
}
