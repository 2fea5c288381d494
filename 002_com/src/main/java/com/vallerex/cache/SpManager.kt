/*
 * Gives typed properties over the stored SDK settings. appid and appkey go to native code through
 * NativeUtils. Every other property delegates to SpUtlils with a fixed key from SpKeys and a
 * default for when nothing is stored. loginOut resets only the session-related subset.
 */
package com.vallerex.cache

import com.vallerex.jni.NativeUtils

/**
 * sp 管理器
 *
 */
object SpManager {
    var appid: String
        get() {
            // Read from and written to NativeUtils, not the preferences file, so clearing it in
            // loginOut goes through native code.
            return NativeUtils.getAppid()
        }
        set(value) {
            NativeUtils.setAppid(value)
        }


    var appkey: String
        get() {
            return NativeUtils.getAppKey()
        }
        set(value) {
            NativeUtils.setAppKey(value)
        }


    var token: String
        get() = SpUtlils.getString(SpKeys.token, "")
        set(value) {
            SpUtlils.putString(SpKeys.token, value)
        }
    var lastTokenTime: Long
        get() = SpUtlils.getLong(SpKeys.lastTokenTime, 0)
        set(value) {
            SpUtlils.putLong(SpKeys.lastTokenTime, value)
        }


    var serviceIp: String
        get() = SpUtlils.getString(SpKeys.serviceIp, "card.service.example")
        set(value) {
            SpUtlils.putString(SpKeys.serviceIp, value)
        }


    var servicePort: Int
        get() = SpUtlils.getInt(SpKeys.servicePort, 9999)
        set(value) {
            SpUtlils.putInt(SpKeys.servicePort, value)
        }

    //mqtt ip
    var mqttIp: String
        get() = SpUtlils.getString(SpKeys.mqttIp, "mqtt.acme.example")
        set(value) {
            SpUtlils.putString(SpKeys.mqttIp, value)
        }
    //mqtt port
    var mqttPort: Int
        get() = SpUtlils.getInt(SpKeys.mqttPort, 1883)
        set(value) {
            SpUtlils.putInt(SpKeys.mqttPort, value)
        }

    var isLogSaveFile: Boolean
        get() = SpUtlils.getBoolean(SpKeys.isLogSaveFile, false)
        set(value) {
            SpUtlils.putBoolean(SpKeys.isLogSaveFile, value)
        }

    var openSimCard: Boolean
        get() = SpUtlils.getBoolean(SpKeys.openSimCard, false)
        set(value) {
            SpUtlils.putBoolean(SpKeys.openSimCard, value)
        }

    var SNH: String
        get() = SpUtlils.getString(SpKeys.SNH, "acme")
        set(value) {
            SpUtlils.putString(SpKeys.SNH, value)
        }

    var deviceId: String
        get() = SpUtlils.getString(SpKeys.deviceId, "")
        set(value) {
            SpUtlils.putString(SpKeys.deviceId, value)
        }


    var hardwareNumber: String
        get() = SpUtlils.getString(SpKeys.hardwareNumber, "")
        set(value) {
            SpUtlils.putString(SpKeys.hardwareNumber, value)
        }

    var bluetoothAddress: String
        get() = SpUtlils.getString(SpKeys.bluetoothAddress, "")
        set(value) {
            SpUtlils.putString(SpKeys.bluetoothAddress, value)
        }

    var reBootGatTime: Long
        get() = SpUtlils.getLong(SpKeys.reBootGatTime, 60L * 60 * 3)
        set(value) {
            SpUtlils.putLong(SpKeys.reBootGatTime, value)
        }


    var sdkCode: String
        get() = SpUtlils.getString(SpKeys.sdkCode, "")
        set(value) {
            SpUtlils.putString(SpKeys.sdkCode, value)
        }

    /**
     * Resets session state. appkey, serviceIp, servicePort, the MQTT address, hardwareNumber,
     * bluetoothAddress and reBootGatTime keep their stored values.
     */
    fun loginOut() {
        appid = ""
        token = ""
        deviceId = ""
        lastTokenTime = 0
        isLogSaveFile = false
        openSimCard = false
        // After this, SNH reads "" rather than the default "acme", because the key now exists
        // holding an empty string.
        SNH = ""
        sdkCode = ""
    }

}
