/*
 * Builds the JSON request strings sent to the card-reader service: a login payload, an encrypted
 * data request and a command request. Each request reads the token, device id and app credentials
 * from SpManager and its flags from Constant. Payload bytes go through NativeUtils.EncodeTea
 * before serialization. All three requests call getDeviceTypeCode and add an "sdkCode" field only
 * when it returns a non-null value.
 */
package app.idcard.socket

import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.jni.NativeUtils
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import org.json.JSONObject
import java.util.HashMap

object ReaderRequestBuilder {

    // 构建登录 JSON 数据
    fun buildLoginJson(deviceNumber: String = "", hardwareNumber: String = Constant.hardwareNumber): String {
        // Any exception while building the login object makes the method return an empty string
        // instead of throwing.
        return try {
            val jsonObject = JSONObject().apply {
                put("type", "login")
                put("deviceNumber", deviceNumber)
                put("sdkVersion", "4.2.8")
                put("deviceName", Build.MODEL)
                // When NativeUtils.isKey() is true, the request is signed: appKey and the current
                // millisecond timestamp go to NativeUtils.sign, and the same timestamp is sent for
                // the server to match. Otherwise only appId is added.
                if (NativeUtils.isKey()) {
                    val timeStamp = System.currentTimeMillis().toString()
                    put("appId", SpManager.appid)
                    val appKey = SpManager.appkey
                    put("appKey", appKey)
                    put("timestamp", timeStamp)
                    // The same value is written under both "timestamp" and "timeStamp".
                    put("timeStamp", timeStamp)
                    put(
                        "sign",
                        NativeUtils.sign(appKey, timeStamp)
                    )
                    getDeviceTypeCode()?.let {
                        put("sdkCode", it)
                    }
                } else {
                    put("appId", SpManager.appid)
                }

                put("asyn", Constant.isAsyn.toString())

                // The hardware number and firmware version are sent only when the hardware number
                // is non-empty; by default it comes from Constant.hardwareNumber.
                if (hardwareNumber.isNotEmpty()) {
                    put("hardwareNumber", hardwareNumber)
                    put("hardwareVersion", Constant.firmwareVersion)
                }

                // 传入用户自定义的数据
                if (!TextUtils.isEmpty(Constant.userKey) && !TextUtils.isEmpty(Constant.userType)) {
                    // Both userKey and userType must be non-empty. Their JSON text is passed
                    // through EncodeTea and sent as a hex string in "tData".
                    val userJsonObject = JSONObject().apply {
                        put("userKey", Constant.userKey)
                        put("userType", Constant.userType)
                    }
                    put(
                        "tData",
                        BytesUtils.bytesToHexString(NativeUtils.EncodeTea(userJsonObject.toString().toByteArray()))
                    )
                }
            }
            jsonObject.toString().also {
                LogUtils.i("readcard", "login data built")
            }
        } catch (e: Exception) {
            ""
        }
    }

    // 构建 SDK 的请求
    fun encodeDataToJson(byteArray: ByteArray, type: String): String? {
        val startTime = SystemClock.elapsedRealtime()
        // A failure while encoding or reading preferences returns null, while a Gson serialization
        // failure returns an empty string, so callers see two different failure values.
        val result: String? = try {
            val encodeTea: ByteArray = NativeUtils.EncodeTea(byteArray)
            val paramMap = HashMap<String, Any>()
            // Gson writes the ByteArray as a JSON array of numbers, not as a string.
            paramMap["data"] = encodeTea
            // In asynchronous mode, the caller's type is replaced by the SERVER_DECODE_FINGER type
            // name.
            paramMap["type"] = if (Constant.isAsyn) {
                DecodeImageType.SERVER_DECODE_FINGER.codeTypeName
            } else {
                type
            }

            paramMap["token"] = SpManager.token
            paramMap["deviceNumber"] = SpManager.deviceId
            if (Constant.hardwareNumber.isNotEmpty()) {
                paramMap["hardwareNumber"] = Constant.hardwareNumber
            }
            paramMap["asyn"] = Constant.isAsyn.toString()
            getDeviceTypeCode()?.let {
                paramMap["sdkCode"] = it
            }
            try {
                JsonUtils.gson.toJson(paramMap)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "数据解析错误： ${e.message}")
                ""
            }
        } catch (e: Exception) {
            LogUtils.i("readcard", "dn码异常" + e.message)
            null
        }
        val costTime = "dn码加密耗时：${SystemClock.elapsedRealtime() - startTime}ms"
        return result
    }

    // 构建指令 JSON 数据
    fun encodeCommandToJson(
        byteArray: ByteArray,
        type: String = "BBB2", needEncodeTea: Boolean = true
    ): String? {
        val startTime = SystemClock.elapsedRealtime()
        val result =
            try {
                val paramMap = HashMap<String, Any>()
                // An empty byteArray leaves out the "data" key entirely. When needEncodeTea is
                // false, the raw bytes are sent. Unlike encodeDataToJson, this request carries no
                // deviceNumber, hardwareNumber or asyn fields.
                if (byteArray.isNotEmpty()) {
                    if (needEncodeTea) {
                        val encodeTea: ByteArray = NativeUtils.EncodeTea(byteArray)
                        paramMap["data"] = encodeTea
                    } else {
                        paramMap["data"] = byteArray
                    }
                }
                paramMap["type"] = type
                paramMap["token"] = SpManager.token

                getDeviceTypeCode()?.let {
                    paramMap["sdkCode"] = it
                }

                try {
                    JsonUtils.gson.toJson(paramMap)
                } catch (e: Exception) {
                    LogUtils.e("JsonUtils", "数据解析错误： ${e.message}")
                    ""
                }
            } catch (e: Exception) {
                // Any exception outside serialization returns null; a serialization error returns
                // an empty string.
                null
            }
        val costTime = "$type,数据加密耗时：${SystemClock.elapsedRealtime() - startTime}ms"
        return result
    }

    // 获取自动识别的设备类型码值
    fun getDeviceTypeCode(hardwareNumber: String = Constant.hardwareNumber): String? {
        // Without NativeUtils.isKey() the result is always null, so the callers leave out
        // "sdkCode".
        return if (NativeUtils.isKey()) {
            try {
                // 按读卡器类型的序号选择设备类型码
                when (Constant.READCARD_TYPE.ordinal) {
                    // The branch is chosen by the ordinal of Constant.READCARD_TYPE. Here, a
                    // hardwareNumber starting with "FF" maps to "B8", while "A1234" maps to its
                    // first two characters, "A1".
                    0, 3, 21 -> if (hardwareNumber.startsWith(
                            "FF"
                        )
                    ) "B8" else hardwareNumber.substring(0, 2)

                    1 -> "NFC"

                    // Hardware numbers starting with "B8" or "FF" both map to "B6C"; any other
                    // value maps to its first two characters.
                    2 -> if (hardwareNumber.startsWith("B8")) {
                        "B6C"
                    } else if (hardwareNumber.startsWith("FF")) {
                        "B6C"
                    } else {
                        hardwareNumber.substring(0, 2)
                    }

                    6 -> "BE"

                    7, 22 -> "B8"

                    8 ->"PPNFC"

                    10, 12 -> "DH01"
                    11, 13 -> "DH02"

                    16, 17 -> "F402"

                    // A non-empty sdk code stored in SpManager takes precedence over the fixed
                    // "C301".
                    24, 25 -> if (SpManager.sdkCode.isNotEmpty()) SpManager.sdkCode else "C301"

                    else -> {
                        // The substring result is discarded, so this branch returns null; a
                        // hardwareNumber shorter than 2 characters makes substring throw, and the
                        // catch returns "0" instead, which the callers do send as "sdkCode".
                        hardwareNumber.substring(0, 2)
                        null
                    }
                }
            } catch (e: Exception) {
                "0"
            }
        } else {
            null
        }
    }
}
