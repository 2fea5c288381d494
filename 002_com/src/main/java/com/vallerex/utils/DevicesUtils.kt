/*
 * Collects device identifiers from build fields, SystemProperties reached by reflection, secure
 * settings, the telephony service and SpManager. getDeviceId first initializes MmkvManager and
 * prefers the value cached in SpManager. Only when that value is empty does it ask OAIDManager,
 * and it caches any non-empty result, so later calls return the stored value. Most helpers catch
 * their own exceptions and return an empty string, and md5 turns a string into lowercase hex.
 */
package com.vallerex.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

object DevicesUtils {
    private fun getSystemProperties(key: String, def: String = ""): String {
        var ret = def
        try {
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java, String::class.java)
            ret = get.invoke(c, key, "unknown") as String
        } catch (e: java.lang.Exception) {
        }
        return ret
    }
    fun getDeviceId(context: Context): String{
        if(context != null){
            MmkvManager.init(context,false)
        }
        val getsnSn = SpManager.deviceId
        if(!TextUtils.isEmpty(getsnSn)){
            LogUtils.e("readcard","当前读取到设备的SN: $getsnSn")
            return getsnSn
        }else{
            val getSystemProperties = OAIDManager.init.getOAID(context)
            LogUtils.e("readcard","当前读取到设备的SN: $getSystemProperties")
            if(!TextUtils.isEmpty(getSystemProperties)){
                // Only non-empty values are cached, so an empty result is asked for again from
                // OAIDManager on the next call.
                SpManager.deviceId = getSystemProperties
            }
            return getSystemProperties
        }
    }
    /**
     * android Id
     */
    fun getAndroidId(context: Context): String {
        var androidId = ""
        try {
            androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return androidId
    }

    /**
     * SERIAL
     */
    fun getSERIAL(): String {
        var SERIAL = ""
        try {
            SERIAL = android.os.Build.SERIAL
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return SERIAL
    }

    /**
     * SN
     */
    @SuppressLint("MissingPermission")
    fun getDeviceSN(): String {
        var serial = ""
        try {
            serial = android.os.Build.SERIAL
            // The serial falls through three sources: Build.SERIAL, then the ro.serialno property,
            // then Build.getSerial() from API 26. Each later step runs only while the value is
            // still empty or Build.UNKNOWN, and any exception leaves the result empty.
            if (serial == "" || serial == Build.UNKNOWN) {
                val c = Class.forName("android.os.SystemProperties")!!
                //参数类型
                val paramTypes = arrayOfNulls<Class<*>>(1)
                paramTypes[0] = String::class.java
                val get = c.getMethod("get", *paramTypes)
                //参数值
                val params = arrayOfNulls<Any>(1)
                params[0] = "ro.serialno"
                serial = get.invoke(c, *params) as String
            }
            if (serial == "" || serial == Build.UNKNOWN) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    serial = Build.getSerial()
                }
            }
        } catch (e: java.lang.Exception) {
            serial = ""
        }
        return serial
    }
    /**
     * IMEI
     */
    @SuppressLint("MissingPermission")
    fun getPhoneIMEI(context: Context): String {
        var imei = ""
        try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            imei = telephonyManager.deviceId ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return imei
    }
    /**
     * 设备UUID
     */
    fun getDeviceUUID(): String {
        var deviceUUID = ""
        try {
            // Each of the eight terms is a field length modulo 10, so id lies between 0 and 72;
            // for example, a BOARD length of 12 adds 2. Int.hashCode returns the int itself, so
            // the UUID's high bits are id and its low bits are the serial's string hash.
            val id = Build.BOARD.length % 10 + Build.BRAND.length % 10 + Build.DEVICE.length % 10 + Build.HARDWARE.length % 10 + Build.ID.length % 10 + Build.MODEL.length % 10 + Build.PRODUCT.length % 10 + Build.SERIAL.length % 10
            deviceUUID = UUID(id.hashCode().toLong(), Build.SERIAL.hashCode().toLong()).toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return deviceUUID
    }

    /**
     * 生成随机IMEI号
     */
    fun getRandomImei(): String {
        // The result joins "86", a number from 100 to 999, two numbers from 10000 to 99999 and the
        // current time in milliseconds, for example "86" + "123" + "45678" + "90123" + timestamp.
        return "86" + ((Math.random() * 900).toInt() + 100) +
                ((Math.random() * 90000).toInt() + 10000) +
                ((Math.random() * 90000).toInt() + 10000) +
                System.currentTimeMillis().toString()
    }

    fun md5(string: String): String {
        if (TextUtils.isEmpty(string)) {
            return ""
        }
        try {
            val digest = MessageDigest.getInstance("MD5")
            val results = digest.digest(string.toByteArray())
            var md5 = ""
            for (b in results) {
                // Masking with 0xff maps the signed byte to 0–255, and single-digit results get a
                // leading zero. So byte -1 gives "ff" and byte 10 gives "0a", always two
                // characters per byte.
                var temp = Integer.toHexString(b.toInt() and 0xff)
                if (temp.length == 1) {
                    temp = "0$temp"
                }
                md5 += temp
            }
            return md5
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return ""
    }
}
