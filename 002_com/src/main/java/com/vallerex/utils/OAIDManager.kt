/*
 * Builds a string that identifies the device by trying hardware serial sources first, then device
 * SDKs, then OAID and IMEI, and finally a hash of build properties. getOAID is the public entry
 * point. It first calls getDeviceId, which combines getDeviceSN (or the gsm.serial property read
 * through getSystemProperties) with an md5 of getDeviceUUID. Each later source is tried only when
 * the earlier ones gave nothing usable, and most results carry a prefix naming their source. The
 * single instance is reached through the lazily created init, and the companion's pseudoId caches
 * pseudoID's output once getPseudoID computes it.
 */
package com.vallerex.utils

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.ControlDevice
import android.os.Build
import android.text.TextUtils
import com.vallerex.encryption.md5.MD5Util
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.imin.library.SystemPropManager
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Arrays
import java.util.Locale
import java.util.UUID

class OAIDManager private constructor() {
    companion object {
        /**
         * SYNCHRONIZED lazy builds exactly one instance even if several threads read init at once;
         * JvmStatic exposes it to Java as a static getter.
         */
        @JvmStatic
        val init: OAIDManager by lazy (LazyThreadSafetyMode.SYNCHRONIZED) {
            OAIDManager()
        }
        /**
         * Shared by every caller; null means not yet computed.
         */
        private var pseudoId:String? = null
    }
    /**
     * Returns "10" + serial + md5 of the dash-free UUID, or "" when no usable serial exists;
     * context is not read. For example, serial "ABC123" gives "10ABC123" followed by 32 hex
     * digits, 40 characters in all.
     */
    private fun getDeviceId(context: Context) : String {
        var sn = getDeviceSN()
        try {
            // A serial that is empty, "unknown" or starts with "0123456789" counts as missing, so
            // gsm.serial is tried instead. Only its first space-separated word is kept, and
            // splitting "" still yields one element, so [0] cannot fail.
            if (
                TextUtils.isEmpty(sn) ||
                "unknown" == sn ||
                sn.startsWith("0123456789")
            ) {
                sn = getSystemProperties("gsm.serial", "").split(" ")[0];
            }
        } catch (e: Exception) {
            sn = ""
        }
        var IDstring = ""
        // The tests are repeated because gsm.serial may itself come back empty or "unknown", which
        // is what getSystemProperties gives for a missing key.
        if (sn.isNotEmpty() && sn != "unknown" && !sn.startsWith("0123456789")) {
            var UUID = getDeviceUUID().replace("-", "")
            var appUniqueInfo = ""
            // If getDeviceUUID failed and returned "", the ID is just "10" plus the serial.
            appUniqueInfo = if (UUID.isNotEmpty()) {
                "10$sn${md5(UUID)}"
            } else {
                "10$sn"
            }
            IDstring = appUniqueInfo
        }
        return IDstring
    }

    // 获取设备硬件序列号
    @SuppressLint("MissingPermission")
    private fun getDeviceSN() : String {
        // Tries three sources in turn, stopping at the first that is neither empty nor "unknown".
        // Any exception, such as a SecurityException from Build.getSerial without phone-state
        // permission, makes the result "".
        var serial = ""
        try {
            serial = Build.SERIAL
            if ("" == serial || "unknown" == serial) {
                // 第二种方法，通过系统属性
                val c = Class.forName("android.os.SystemProperties")
                val get= c.getMethod("get", String::class.java)
                serial = get.invoke(c, "ro.serialno") as String
                if ("" == serial || "unknown" == serial) {
                    // 第三种方法，Android O及以上用Build.getSerial获取
                    if (Build.VERSION.SDK_INT >= 26) {
                        serial = Build.getSerial()
                    }
                }
            }
        } catch (e: Exception) {
            serial = ""
        }
        return serial
    }

    /**
     * 获取系统属性，属性不存在时为"unknown"，出错时返回defaultValue
     */
    private fun getSystemProperties(key: String, defaultValue: String = ""): String {
        var ret = defaultValue
        try {
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java, String::class.java)
            ret = get.invoke(c, key, "unknown") as String
        } catch (e: Exception) {
        }
        return ret
    }

    private fun getDeviceUUID(): String {
        var uuid = ""
        try {
            // Eight field lengths, each reduced mod 10, are summed, so the value ranges from 0 to
            // 72; for example, BOARD "msm8953" contributes 7.
            val m_szDevIDShort =
                ((Build.BOARD.length % 10) + (Build.BRAND.length % 10)) + (Build.DEVICE.length % 10) + (Build.HARDWARE.length % 10) + (Build.ID.length % 10) + (Build.MODEL.length % 10) + (Build.PRODUCT.length % 10) + (Build.SERIAL.length % 10)
            // An Int's hashCode is the value itself, so the UUID's high 64 bits hold the sum and
            // its low bits hold SERIAL's string hash. The result is the 36-character dashed form,
            // whose dashes callers strip.
            uuid = UUID(m_szDevIDShort.hashCode().toLong(), Build.SERIAL.hashCode().toLong()).toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return uuid
    }

    private fun md5(string: String): String {
        // Empty input returns "" without hashing.
        if (TextUtils.isEmpty(string)) {
            return ""
        }
        var digest: MessageDigest? = null
        try {
            digest = MessageDigest.getInstance("MD5")
            val bytes = digest.digest(string.toByteArray())
            var hex = ""
            for (byte in bytes) {
                // Masking with 0xFF turns a negative byte such as -1 into 255 ("ff"). A value like
                // 0x0A gives "a" and is padded to "0a", so non-empty input always yields 32 hex
                // characters.
                var str = Integer.toHexString(byte.toInt() and 0xFF)
                if (str.length == 1) {
                    str = "0$str"
                }
                hex += str
            }
            return hex
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return ""
    }

    private fun getPseudoID(): String {
        // The unlocked test skips the lock once a value is cached; the test inside the lock keeps
        // two threads from both computing it.
        if (pseudoId == null) {
            synchronized(OAIDManager::class.java) {
                if (pseudoId == null) {
                    pseudoId = pseudoID()
                }
            }
        }
        if (pseudoId == null) {
            pseudoId = ""
        }
        return pseudoId ?: ""
    }
    private fun pseudoID(): String {
        // Appends one digit from 0 to 9 per build field (its length mod 10), giving up to 15
        // digits. If a field read throws, the digits gathered so far are returned.
        val dev = StringBuilder()

        try {
            val m: Int = 10
            val BOARD = Build.BOARD.length % m
            dev.append(BOARD)
            val ABI: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // deepToString renders the array as "[arm64-v8a, armeabi-v7a]", and the length of
                // that text feeds the digit; CPU_ABI serves below API 21.
                ABI = Arrays.deepToString(Build.SUPPORTED_ABIS).length % m;
            } else {
                ABI = Build.CPU_ABI.length % m;
            }
            dev.append(ABI);
            val DEVICE = Build.DEVICE.length % m;
            dev.append(DEVICE);
            val DISPLAY = Build.DISPLAY.length % m;
            dev.append(DISPLAY);
            val HOST = Build.HOST.length % m;
            dev.append(HOST);
            val ID = Build.ID.length % m;
            dev.append(ID);
            val MANUFACTURER = Build.MANUFACTURER.length % m;
            dev.append(MANUFACTURER);
            val BRAND = Build.BRAND.length % m;
            dev.append(BRAND);
            val MODEL = Build.MODEL.length % m;
            dev.append(MODEL);
            val PRODUCT = Build.PRODUCT.length % m;
            dev.append(PRODUCT);
            val BOOTLOADER = Build.BOOTLOADER.length % m;
            dev.append(BOOTLOADER);
            val HARDWARE = Build.HARDWARE.length % m;
            dev.append(HARDWARE);
            val TAGS = Build.TAGS.length % m;
            dev.append(TAGS);
            val TYPE = Build.TYPE.length % m;
            dev.append(TYPE);
            val USER = Build.USER.length % m;
            dev.append(USER);
        } catch (e: Exception) {

        }
        return dev.toString();
    }

    /**
     * Returns the first usable value in a fixed order: the serial-based ID; then the ControlDevice
     * route for one model or the SystemPropManager serial for the rest; then OAID, then IMEI; and
     * finally "uid" plus md5 of getDeviceUUID. It never returns null.
     */
    fun getOAID(context: Context): String {
        var oaid: String ? = ""
        try {
            // 获取OAID
            LogUtils.e("设备BRAND:${Build.BRAND}, MODEL:${Build.MODEL}")
            oaid = getDeviceId(context)
            if (!oaid.isNullOrEmpty() && "unknown" != oaid) {
                // IDs under 60 characters are returned as they are; longer ones are replaced by
                // "10" plus MD5Util.stringMD5 of the whole ID.
                if (oaid.length < 60) {
                    return oaid
                } else {
                    return "10${MD5Util.stringMD5(oaid)}" //两位数前缀
                }
            } else {
                LogUtils.e("未获取到设备原SN")
            }
            var supportSDK = false
            if (Build.MODEL.uppercase(Locale.ROOT) !=  "V9100") {
                supportSDK = isClassExists("com.imin.library.SystemPropManager")
            } else {
                // V9100通过ControlDevice获取SN
                try {
                    // The class is checked first because touching a missing class raises
                    // NoClassDefFoundError, an Error that the Exception catch would not stop.
                    if (!isClassExists("android.hardware.ControlDevice")) {
                        LogUtils.e("未导入ControlDevice库，无法获取SN")
                        return ""
                    }
                    val device = ControlDevice(context)
                    val userkey = device.getUserkey("ro.serialno")
                    val systemNuber = device.getSystemNuber(1)
                    var sn = ""
                    if (!TextUtils.isEmpty(userkey) && "unknown" != userkey) {
                        sn += userkey
                    }
                    if (!TextUtils.isEmpty(systemNuber) && "unknown" != systemNuber) {
                        sn += systemNuber
                    }
                    if (sn == "") {
                        return ""
                    }
                    // Either part may be missing; if both are, "" is returned at once and no other
                    // source is tried. The joined value has model, brand and board appended before
                    // hashing and gets the prefix "40".
                    return "40" + md5(sn + Build.MODEL + Build.BRAND + Build.BOARD)
                } catch (e: Exception) {
                    return ""
                }
            }
            if (supportSDK) {
                try {
                    oaid = SystemPropManager.getSn()
                    LogUtils.e("一敏设备的SDK，获取SN:${oaid}")
                    // An empty or "unknown" serial falls through to the OAID route; a good one is
                    // returned with no prefix.
                    if (oaid.isNullOrEmpty() || "unknown" == oaid) {

                    } else {
                        return oaid
                    }
                } catch (e: Exception) {
                    LogUtils.e("一敏设备的SDK，无法获取SN, ${e.message}")
                }
            }
            // 检查是否导入Android_CN_OAID库
            supportSDK = isClassExists("com.github.gzuliyujiang.oaid.DeviceIdentifier")
            // Without the library, the OAID and IMEI steps are skipped and the build-derived
            // fallback is returned.
            if (!supportSDK) {
                LogUtils.e("未导入Android_CN_OAID库，无法获取OAID")
                return "uid" + md5(getDeviceUUID().replace("-", ""))
            }
            try {
                if (DeviceID.supportedOAID(context)) {
                    LogUtils.e("设备支持OAID/AAID")
                    oaid = DeviceIdentifier.getOAID(context)
                    // Values that are empty, "unknown", start with "0123456789" or have eight
                    // leading zeros once dashes are removed are rejected, and the IMEI is tried
                    // next.
                    if (
                        oaid.isNullOrEmpty() ||
                        "unknown" == oaid ||
                        oaid.startsWith("0123456789") ||
                        oaid.replace("-", "").startsWith("00000000")
                    ) {
                    } else {
                        if (oaid.length < 60) {
                            return "oaid$oaid"
                        } else {
                            return "oaid${MD5Util.stringMD5(oaid)}"
                        }
                    }
                }
                // Reached both when OAID is unsupported and when it was rejected. The same
                // rejection tests and 60-character limit apply, with the prefix "imei".
                oaid = DeviceIdentifier.getIMEI(context)
                if (oaid.isNullOrEmpty() ||
                    "unknown" == oaid ||
                    oaid.startsWith("0123456789") ||
                    oaid.replace("-", "").startsWith("00000000")
                ) {
                } else {
                    if (oaid.length < 60) {
                        return "imei$oaid"
                    } else {
                        return "imei${MD5Util.stringMD5(oaid)}"
                    }
                }
            } catch (e: Exception) {
                LogUtils.e("获取OAID/AAID/IMEI出现异常：${e.message}")
            }
        } catch (e: Exception) {
            LogUtils.e("获取SN出现异常：${e.message}")
        }
        // Reached when every source failed or an exception escaped. The result is "uid" plus 32
        // hex digits, or just "uid" if getDeviceUUID returned "".
        return "uid" + md5(getDeviceUUID().replace("-", ""))
    }

    /**
     * Only ClassNotFoundException is caught; other errors raised while loading the class
     * propagate.
     */
    fun isClassExists(className: String) : Boolean {
        return try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }
}
