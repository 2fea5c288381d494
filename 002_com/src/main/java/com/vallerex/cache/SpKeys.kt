/*
 * Names the keys that SpManager reads and writes through SpUtlils. Each constant is the literal
 * key string used in the read_card_mmkv preferences file, so renaming one orphans values already
 * saved under the old key.
 */
package com.vallerex.cache

object SpKeys {
    const val appid = "read_card_appid"
    const val appkey = "read_card_appkey"
    const val token = "read_card_token"
    /**
     * Stored as a Long, and SpManager reads 0 while it is absent.
     */
    const val lastTokenTime = "lastTokenTime"
    const val isLogSaveFile = "isLogSaveFile"
    const val serviceIp = "serviceIp"
    const val servicePort = "servicePort"
    const val openSimCard = "openSimCard"
    const val SNH = "SNH"
    const val deviceId = "deviceId"
    const val hardwareNumber = "hardwareNumber"
    const val bluetoothAddress = "bluetoothAddress"
    const val mqttIp = "mqttIp"
    const val mqttPort = "mqttPort"
    const val reBootGatTime = "reBootGatTime"
    const val sdkCode = "sdkCode"

}
