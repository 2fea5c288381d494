/*
 * Builds a signed JSON request for a request id, fetches the reply through testRequestIdResult on
 * the IO dispatcher, and reports the outcome through back. The reply's code field picks the path.
 * On 200, its data string goes through GzipUtils.uncompress and Gson into a ResultSocketData, and
 * each card it holds is delivered. Any other code, an empty reply or a thrown exception leads to a
 * failure call with null cards.
 */
package com.vallerex.net

import com.vallerex.bean.IdCardDataResult
import com.vallerex.bean.ResultSocketData
import com.vallerex.bean.YjzCard
import com.vallerex.cache.SpManager
import com.vallerex.jni.NativeUtils
import com.vallerex.utils.GzipUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/***
根据request 获取数据
 **/
suspend fun CoroutineScope.testRequestIdBlock(
    httpManager: HttpManager,
    requestId: String?,
    idCardImagePath: String,
    back: (Boolean, String, IdCardDataResult?, YjzCard?) -> Unit
) {
    try {
        val timeStamp: String = System.currentTimeMillis().toString()
        val appkey = SpManager.appkey
        val sign: String = NativeUtils.sign(appkey, timeStamp)
        val map = HashMap<String, String>()
        map["appId"] = SpManager.appid
        map["appKey"] = appkey
        map["timestamp"] = timeStamp
        // The same timestamp value is sent under both the timestamp and timeStamp keys, and it is
        // the value that was signed above.
        map["timeStamp"] = timeStamp
        map["sign"] = sign
        map["requestId"] = requestId ?: ""

        // If serialization throws, data becomes an empty string and the request is still sent with
        // it.
        val data: String = try {
            JsonUtils.gson.toJson(map)
        } catch (e: Exception) {
            LogUtils.e(
                "JsonUtils",
                "数据解析错误： ${e.message}"
            )
            ""
        }
        LogUtils.i(
            "getAsynData",
            "map: $data"
        )
        LogUtils.i(
            "getAsynData",
            "start getAsynData: requestId:$requestId ,sign:$sign"
        )


        val result = withContext(Dispatchers.IO) {
            testRequestIdResult(
                httpManager,
                data
            )
        }
        // An empty reply counts as a failure before any JSON parsing is tried.
        if (result.isEmpty()) {
            back.invoke(false, "获取数据失败", null, null)
            return
        }
        val dataJson = JSONObject(result)
        val code = dataJson.getInt("code")
        if (code == 200) {
            val unCom: String = GzipUtils.uncompress(dataJson.getString("data"))
            val resultSocketData: ResultSocketData? =
                JsonUtils.gson.fromJson(unCom, ResultSocketData::class.java)
            // A decoded object whose four card fields are all null counts as a parse failure, so
            // back never reports success without a card.
            if (resultSocketData == null || (resultSocketData.idCard == null && resultSocketData.gatCard == null && resultSocketData.yjzNewCard == null && resultSocketData.yjzOldCard == null)) {
                back.invoke(false, "数据解析失败", null, null)
                return
            }
            // Each non-null card triggers its own success call, in the order gat, id, yjzNew,
            // yjzOld. Gat and id cards go in the third argument and the yjz cards in the fourth,
            // so a reply holding two cards invokes back twice.
            resultSocketData.gatCard?.let {
                back.invoke(
                    true,
                    "解析成功",
                    it, null
                )
            }
            resultSocketData.idCard?.let {
                back.invoke(
                    true,
                    "解析成功",
                    it, null
                )
            }
            resultSocketData.yjzNewCard?.let {
                back.invoke(
                    true,
                    "解析成功",
                    null, it
                )
            }
            resultSocketData.yjzOldCard?.let {
                back.invoke(
                    true,
                    "解析成功",
                    null, it
                )
            }
        } else {
            back.invoke(false, "获取数据失败", null, null)
        }
    } catch (e: Exception) {
        // Any exception ends here, for example a reply that isn't JSON or has no code field. Its
        // message, or a fixed fallback when the message is null, becomes the failure text.
        back.invoke(
            false,
            if (e.message == null) "请求异常" else e.message!!,
            null,
            null
        )
    }
}
