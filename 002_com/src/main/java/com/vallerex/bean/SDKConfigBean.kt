/*
 * Holds the SDK's settings in one mutable data class where every field has a default, so a caller
 * can build it with no arguments and set only what differs: serial port and baud rate, primary and
 * standby server addresses, account credentials, and feature flags.
 */
package com.vallerex.bean

import com.vallerex.enums.DecodeImageType

/**
 * The decode mode is kept as the Int codeType of DecodeImageType rather than the enum itself.
 */
data class SDKConfigBean(
    var openSound: Boolean = true,//是否开启声音
    var openLog: Boolean = true,//是否开启日志
    var path: String = "",//文件地址
    var appid: String = "",//接口调用账户id
    var appkey: String = "",//接口调用账户key
    var appsecret: String = "",//接口调用账户密钥
    var ip: String = "primary.idreader.example",
    var port: Int = 9999,
    var standbyIp: String = "standby.idreader.example",
    var standbyPort: Int = 18180,
    var deviceFilePath: String = "/dev/ttyS2",//设备串口连接地址
    var baudrate: Int = 115200,//设备波特率
    var decodeImageType: Int = DecodeImageType.LOCAL_DECODE.codeType,
    var openLocalCache: Boolean = false,
    var isNeedIdCardPhoto: Boolean = false,//身份证信息库是否返回照片
    var isPassportPhoto: Boolean = true,//是否需要护照头像
    var isAsynApiResult: Boolean = false,//是否异步回调实时查询结果
    var samACCode: String = "",
    var isNeedMoveCard: Boolean = true,
    var isOneReadAllCardData: Boolean = true,//是否一次性读所有卡信息
    var gatTime: Long = 0,
    var isDelPhotoWhiteBg: Boolean = false//解码后的照片，是否去除白边
)
