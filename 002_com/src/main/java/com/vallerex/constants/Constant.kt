/*
 * Holds process-wide SDK settings in one mutable singleton. It contains fixed USB vendor/product
 * ID pairs for recognising reader hardware, MQTT topic prefixes, and switches that other code
 * reads and changes at runtime. Every field is global state shared by all threads. Only the fields
 * marked @Volatile are guaranteed to show a write from one thread to the others.
 */
package com.vallerex.constants

import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType

import java.util.ArrayList

object Constant {
    /**
     * USB IDs here are written in decimal, not in the hex form that device listings usually show.
     */
    const val USB_VID = 49686
    const val USB_PID = 258
    const val USB_PVN = 1
    const val SAM_USB_PID = 50010
    const val SAM_USB_VID = 1024
    const val SAM_USB_PID_2 = 22353
    const val SAM_USB_VID_2 = 1155


    const val USB_XZKJ_PID = 12322
    const val USB_XZKJ_VID = 1155

    const val USB_DK_VID = 1155
    const val USB_DK_PID = 22315

    /* USB-C 读卡器的 VID ，PID ，区分 USB-A 读卡器 */
    const val USB_C_VID = 1155
    const val USB_C_PID = 22353
    var SDK_VERSION_NAME = "4.2.8"

    var SNH: String = "zrgk"
    var APPID: String = ""
    var SOCKETIP: String = "socket-server.example"
    var PORT: Int = 9999
    var deviceFilePath = ""


    /**
     * 串口波特率，默认是115200
     */
    var baudrate = 115200
    var hardwareNumber: String = ""
    var firmwareVersion: String = ""
    var deviceName: String = ""
    var READCARD_TYPE = ReadCardType.USB
    var OPEN_VOICE: Boolean = false
    /**
     * Unlike the settings around it, this is a compile-time constant, so it cannot be changed at
     * runtime.
     */
    const val maxretryCount = 3
    var decodeImageType: DecodeImageType = DecodeImageType.LOCAL_DECODE

    @Volatile
    var OPEN_SERIALPORT: Boolean = false

    @Volatile
    var OPEN_USB: Boolean = false

    /**
     * 是否自动过滤，连续读取相同的身份证
     */
    var resultRepeatIdCard = true

    /*
        是否启用ping网
    */
    var pingNetIsOpen = false

    /*
        ping 网时间间隔
    */
    var pingNetGapTime = 60000L

    /*
        是否开启本地缓存
    */
    var isOpenLocalCache = true

    /*
        是否获取身份证头像
    */
    var isIdCardPhoto = false
    var isDelIdCardPhotoWhiteBg = true


    /*
      是否获取护照头像
   */
    var isPassportPhoto = false

    /*
        是否异步上传
      */
    var isAsyn = false

    var isAsynDebug = true

    /*
          是否开启Mqtt
      */
    var isMqtt = false
    var cameraId: Int = 1
    var displayOrientation: Int = 0


    @Volatile
    var count = 0L


    /*
        启用本sdk 支持的卡类型
    */
    var enableCardScanType: MutableList<EnableCardScanType> = ArrayList<EnableCardScanType>()


    /**
     * Starts as an empty array until some caller assigns it.
     */
    var samCode = byteArrayOf()

    // 读卡时候是否需要移动定位到有效位置
    @Volatile
    var isNeedMoveCard = true

    @Volatile
    var isOneReadAllCardData = false

    /**
     * mqtt 相关
     */
    const val MQTT_HEARTBEAT_TOPIC = "mqtt/android/sdk/heartbeat/"

    /**
     * 读身份证等级统计
     */

    const val MQTT_AUTO_GRADE_TOPIC = "csht/readcard/autograde/"


    /**
     * 设备日志上传
     */
    const val MQTT_DEVICE_UPLOAD_LOG_FILE = "csht/device/uploadLogFile/"

    /**
     * sdk 配置项
     */
    const val MQTT_SDK_CONFIG = "csht/android/readcard/config/"


    /**
     * 云端推送日志相关
     */
    const val MQTT_ONLINE_LOG = "csht/android/readcard/onlineLogConfig/"
    const val MQTT_ONLINE_LOG_PUSH = "csht/android/readcard/onlineLogPush/"


    @Volatile
    var userKey = ""


    @Volatile
    var userType = ""

    /**
     * Uses a linear contains on the list. Since enableCardScanType starts empty, this returns
     * false for every type until a list is assigned.
     */
    fun hasEnableCardScanType(type: EnableCardScanType): Boolean {
        return enableCardScanType.contains(type)
    }
}
