/*
 * Sends HTTP requests from one shared instance: webhook messages to two chat groups, a JSON lookup
 * that returns ID card data, form posts, file downloads and a multipart log upload. The two group
 * senders build a markdown JSON body and pass it to the blocking sendPostRequest(jsonBody, url).
 * They count a response whose errcode is 0 as success. Every other public method runs its work in
 * RxLifeScope().launch and reports through a (success, message) callback; exceptions become their
 * localized message. The group addresses must be set through the setters first, or the senders
 * only reject the call. downIdCardBg reuses downloadlFile to fetch missing images, and
 * uploadLogFile uses an atomic flag to reject overlapping uploads.
 */
package com.vallerex.net

import android.content.Context
import android.text.TextUtils
import com.vallerex.bean.IdCardDataResult
import com.vallerex.bean.YjzCard
import com.vallerex.cache.SpManager
import com.vallerex.extentions.RxLifeScope
import com.vallerex.utils.LogUtils
import com.vallerex.utils.TurnsUtils
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 单例的网络管理器<br>
 */
class HttpManager private constructor() {

    companion object {
        /**
         * Created on first access under a lock, so all callers share one instance and the
         * addresses stored by the setters.
         */
        val init: HttpManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { HttpManager() }
    }

    /**推送饿了钉钉群群地址*/
    @JvmField
    var dingGroupUrl = ""

    /**推送的企业微信群群地址*/
    @JvmField
    var qyWxGroupUrl = ""

    /**
     * Set by uploadLogFile's third lambda and cleared by its last lambda; while it is true, a new
     * upload call returns at once without invoking its callback.
     */
    private val logUploading = AtomicBoolean(false) //日志是否处理上传压缩

    /** Where testRequestIdResult posts a request-id query. */
    var testRequestIdUrl = ""

    /** Where downIdCardBg fetches the card backgrounds: this prefix plus each file name. */
    var idCardBgUrl = "https://downloads.example/read-card-sdk/static/"

    /**
     * No format check is made; the initial empty value makes sendMsgToDingDingGroup fail
     * immediately.
     */
    fun setDingGroupUrl(url: String) {
        dingGroupUrl = url
    }

    fun setQyWxGroupUrl(url: String) {
        qyWxGroupUrl = url
    }

    /**
     * 发送信息到钉钉群，目前没有使用加签校验;<br>
     * @param title 标题
     * @param message 消息内容
     * @param charset 字符编码，默认"UTF-8"
     * @param callBack 结果回调，回调参数如下结果，错误信息<br>
     *
     */
    fun sendMsgToDingDingGroup(
        title: String,
        message: String,
        charset: String = "UTF-8",
        callBack: (success: Boolean, errorMsg: String) -> Unit,
    ) {
        // Checked before launching, so with no address the callback runs synchronously on the
        // caller's thread.
        if (TextUtils.isEmpty(dingGroupUrl)) {
            callBack(false, "推送地址为空")
            return
        }
        RxLifeScope().launch(
            {
                // getRequestTextBody returns an empty string if JSON building throws, and that
                // empty body is still posted.
                val request = getRequestTextBody(title, message)
                LogUtils.i("readcard", "post dingGroupUrl:>>$dingGroupUrl  request json:>>$request")
                // Null from this blocking call means a non-200 status or a read failure, which
                // falls through to the elvis branch with a generic failure message.
                sendPostRequest(
                    jsonBody = request,
                    url = dingGroupUrl,
                )?.let { result ->
                    LogUtils.i("readcard", "post dingGroupUrl  result:>>$result")
                    if (TextUtils.isEmpty(result)) {
                        callBack(false, "调用失败，返回为空")
                    } else {
                        // A non-JSON response throws JSONException here, which reaches the error
                        // lambda instead of this branch.
                        val tempResult = JSONObject(result)
                        val errCode = tempResult.opt("errcode")?.toString()
                        // opt returns the raw value, so an integer 0 and the string "0" both
                        // render as "0". A missing errcode gives null and counts as failure,
                        // reported as "null:null" when errmsg is also missing.
                        if ("0".equals(errCode, ignoreCase = true)) {
                            callBack(true, "")
                        } else {
                            val errmsg = tempResult.opt("errmsg")?.toString()
                            callBack(
                                false,
                                errCode + ":" + errmsg
                            )
                        }
                    }
                } ?: callBack(false, "调用失败")
            },
            {
                LogUtils.i("readcard", "sendMsgToDingDingGroup error:>>$it")
                it.printStackTrace()
                // Falls back to a fixed message when the throwable has no localized message, so
                // the callback always receives a non-null string.
                it.localizedMessage?.let { errMsg -> callBack(false, errMsg) } ?: callBack(
                    false,
                    "调用失败"
                )
            },
            {},
            {}
        )
    }

    /**
     * 发送信息到企业微信群;<br>
     * @param title 标题
     * @param message 消息内容
     * @param charset 字符编码，默认"UTF-8"
     * @param callBack 结果回调，回调参数如下结果，错误信息<br>
     *
     */
    fun sendMsgToQyWxGroup(
        title: String,
        message: String,
        charset: String = "UTF-8",
        callBack: (success: Boolean, errorMsg: String) -> Unit,
    ) {
        // Same early rejection as the DingTalk sender, using the QyWx address.
        if (TextUtils.isEmpty(qyWxGroupUrl)) {
            callBack(false, "推送地址为空")
            return
        }
        RxLifeScope().launch(
            {
                // The body comes from the public buildQyWxMarkdown, which mentions everyone rather
                // than listed numbers.
                val msgBody = buildQyWxMarkdown(title, message)
                LogUtils.i("readcard", "post QyWxGroupUrl:>>$qyWxGroupUrl  request json:>>$msgBody")
                sendPostRequest(
                    jsonBody = msgBody,
                    url = qyWxGroupUrl,
                )?.let { result ->
                    LogUtils.i("readcard", "post QyWxGroupUrl  result:>>$result")
                    if (TextUtils.isEmpty(result)) {
                        callBack(false, "调用失败，返回为空")
                    } else {
                        val tempResult = JSONObject(result)
                        val errCode = tempResult.opt("errcode")?.toString()
                        // Same success rule as the DingTalk sender: errcode rendered as "0"
                        // succeeds, and anything else is reported as "code:message".
                        if ("0".equals(errCode, ignoreCase = true)) {
                            callBack(true, "")
                        } else {
                            val errmsg = tempResult.opt("errmsg")?.toString()
                            callBack(
                                false,
                                errCode + ":" + errmsg
                            )
                        }
                    }
                } ?: callBack(false, "调用失败")
            },
            {
                LogUtils.i("readcard", "sendMsgToQyWxGroup error:>>$it")
                it.printStackTrace()
                it.localizedMessage?.let { errMsg -> callBack(false, errMsg) } ?: callBack(
                    false,
                    "调用失败"
                )
            },
            {},
            {}
        )
    }

    /**
     * @param requestId 请求的requestId
     * @param postUrl 回调的地址
     * @param callBack 回调方法，包括id信息，以及楹者证信息
     */
    fun testRequestId(
        requestId: String,
        postUrl: String = "http://192.168.1.209:8080/api/card/cacheInfo",
        callBack: (
            success: Boolean,
            errorMsg: String,
            idCardDataResult: IdCardDataResult?,
            yjzCard: YjzCard?,
        ) -> Unit,
    ) {
        // Exceptions from the request or JSON parsing are reported through callBack by the error
        // lambda.
        RxLifeScope().launch({
            sendPostRequest(
                jsonBody = JSONObject().apply { put("requestId", requestId) }.toString(),
                url = postUrl,
            )?.let { result ->
                if (TextUtils.isEmpty(result)) {
                    callBack(false, "调用失败，返回为空", null, null)
                } else {
                    val jsonObject = JSONObject(result)
                    // This endpoint marks success with "code", not "errcode"; on "0" the card data
                    // is parsed from the same response object.
                    if ("0".equals(jsonObject.opt("code")?.toString(), ignoreCase = true)) {
                        val fromJson =
                            IdCardDataResult.getIdCardData(jsonObject)
                        // optString gives an empty string when yjzCard is absent; Gson returns
                        // null for empty input, so yjzCard can be null even on success.
                        val yjzCard = jsonObject.optString("yjzCard")
                        callBack(
                            true,
                            "",
                            fromJson,
                            Gson().fromJson(yjzCard, YjzCard::class.java)
                        )
                        // Leaves the let block so the failure callback below is not also invoked.
                        return@let
                    }
                    val msg = jsonObject.opt("msg")?.toString()
                    // A missing msg is passed on as an empty string.
                    callBack(false, msg ?: "", null, null)
                }
            } ?: callBack(false, "调用失败，返回为空", null, null)
        }, {
            it.printStackTrace()
            callBack(false, it.localizedMessage ?: "调用失败", null, null)
        }, {}, {})
    }

    /**根据URL发送POST请求，返回请求的字符串，[params] 请求参数，[url] 请求地址，[charset] 字符编码，默认"UTF-8"<br>
     *     [contentType] 内容类型，默认用application/x-www-form-urlencoded
     * [callBack] 返回请求回调
     **/
    fun sendPostRequest(
        params: HashMap<String, Any>,
        url: String,
        charset: String = "UTF-8",
        contentType: String = "application/x-www-form-urlencoded",
        callBack: (success: Boolean, error: String) -> Unit,
    ) {
        RxLifeScope().launch(
            {
                // Keys are joined raw and only values are URL-encoded; {a=1, b="x y"} becomes
                // "a=1&b=x+y", in HashMap iteration order.
                val body = params.entries.joinToString("&") { entry ->
                    entry.key + "=" + URLEncoder.encode(entry.value.toString(), charset)
                }
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.run {
                        setRequestProperty("Content-Type", contentType)
                        requestMethod = "POST"
                        useCaches = false
                        doOutput = true
                        doInput = true
                    }
                    // use closes the stream before responseCode is read, which completes the
                    // request body.
                    DataOutputStream(connection.outputStream).use { os ->
                        os.write(body.toByteArray(Charset.forName(charset)))
                        os.flush()
                    }
                    // Only exactly 200 counts as success; other 2xx codes are reported as failures
                    // that carry the code.
                    val responseCode = connection.responseCode
                    if (responseCode == 200) {
                        // The response is decoded with the same charset as the request and
                        // trimmed; on success the callback's second argument carries this text,
                        // not an error.
                        val result = connection.inputStream.use { it.readBytes() }
                            .toString(Charset.forName(charset)).trim()
                        callBack(true, result)
                    } else {
                        callBack(false, "responseCode:$responseCode")
                    }
                } finally {
                    // Runs on both the success path and the exception path, so the connection is
                    // released before the error lambda reports.
                    connection.disconnect()
                }
            },
            {
                it.printStackTrace()
                it.localizedMessage?.let { errMsg -> callBack(false, errMsg) } ?: callBack(
                    false,
                    "调用失败"
                )
            },
            {},
            {}
        )
    }

    /***************** http 请求 start***********/
    /**根据URL发送POST请求，返回请求的JSON字符串，[jsonBody] 请求参数，[url] 请求地址<br>
     * 异步线程调用的方法,注意在异步线程中进行调用
     *@return 如果正确 返回请求的JSON字符串，错误 返回null
     **/
    fun sendPostRequest(jsonBody: String, url: String): String? {
        // Does its network I/O synchronously on the calling thread; the senders call it from
        // inside their launched blocks.
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.run {
            setRequestProperty(
                "Content-Type",
                "application/json; charset=UTF-8"
            )
            setRequestProperty("Accept", "*/*")
            // Connect and read limits are 3000 ms each. Exceeding one throws from the stream or
            // responseCode calls, which this method does not catch.
            connectTimeout = 3000
            readTimeout = 3000
            requestMethod = "POST"
            useCaches = false
            doOutput = true
            doInput = true
        }
        val os =  DataOutputStream(connection.outputStream);
        //trim() 去掉前后空格
        val bytes = jsonBody.trim().toByteArray()
        os.write(bytes);
        os.flush();
        os.close();

        LogUtils.i("readcard", "post url:>>$url   jsonBody:>>${jsonBody.trim()}")
        // Reading responseCode sends the request and waits for the status line.
        val responseCode = connection.responseCode
        LogUtils.i("readcard", "post responseCode:>>$responseCode")
        // Any status other than 200 returns null without reading the body.
        return if (responseCode != 200) {
            connection.errorStream?.close()
            connection.disconnect()
            null
        } else {
            val inputStream = connection.inputStream
            val baos = ByteArrayOutputStream()
            try {
                //读取服务器下发数据流
                val byteBuffer = ByteArray(256)
                var charCount = -1
                // Copies the body in 256-byte chunks until read returns -1 at end of stream.
                while ((inputStream.read(byteBuffer).also { charCount = it }) > 0) {
                    baos.write(byteBuffer, 0, charCount)
                }
                // An empty body yields "" rather than null, so callers can tell an empty 200 apart
                // from a failure.
                val result = if (baos.size() == 0) {
                    ""
                } else {
                    baos.toByteArray().toString(charset("UTF-8")).trim()
                }
                result
            } catch (e: Exception) {
                // A read error becomes null, the same signal as a non-200 status.
                null
            } finally {
                // Both streams are closed and the connection dropped on every path, before apply
                // logs the returned value, null included.
                inputStream.close()
                baos.close()
                connection.disconnect()
            }.apply {
                LogUtils.i("readcard", "post result:>>$this")
            }
        }
    }

    /**
     * 下载文件，[saveFilePath] 文件下载表路径,[downloadUrl] 文件下载路径；<br>
     *
     */
    fun downloadlFile(
        saveFilePath: String,
        downloadUrl: String,
        callBack: (success: Boolean, errorMsg: String) -> Unit,
    ) {
        RxLifeScope().launch(
            {
                LogUtils.e("file   下载 www>>>> $downloadUrl")
                // No timeouts are set here, so the connection uses HttpURLConnection's defaults.
                val connection = URL(downloadUrl).openConnection() as HttpURLConnection
                try {
                    val responseCode = connection.responseCode
                    // On 200 the body is streamed straight into saveFilePath, creating or
                    // overwriting it; on any other code nothing is written.
                    if (responseCode == 200) {
                        connection.inputStream.use { input ->
                            FileOutputStream(saveFilePath).use { output -> input.copyTo(output) }
                        }
                        callBack(true, "")
                    } else {
                        callBack(false, "responseCode:$responseCode")
                    }
                } finally {
                    connection.disconnect()
                }
            },
            {
                it.printStackTrace()
                it.localizedMessage?.let { errMsg -> callBack(false, errMsg) } ?: callBack(
                    false,
                    "调用失败"
                )
            },
            {},
            {}
        )
    }


    /**
     * 初始化背景图,下载各种背景图<br>
     */
    fun downIdCardBg(context: Context) {
        // Each image URL is this prefix plus the file name, and the same name is used for the
        // local cache file.
        val mDefaultBgUrl = idCardBgUrl
        try {
            //身份证反面背景
            val idName = "id_back_bg.9.png"
            // getExternalFilesDir can return null; the !! then throws, and the outer catch logs it
            // and skips every remaining image.
            val idBgCacheFile = File(context.getExternalFilesDir("images")!!.absolutePath + File.separator + idName)
            // Downloads only when the file is missing, so an existing file is reused as it is.
            if (!idBgCacheFile.exists()) {
                downloadlFile(
                    saveFilePath = idBgCacheFile.absolutePath,
                    downloadUrl = mDefaultBgUrl + idName,
                ) { success, msg ->
                    if (success) {
                        LogUtils.e("下载 id_back_bg 成功")
                    } else {
                        LogUtils.e("下载 id_back_bg 失败")
                        // Removes whatever a failed download wrote, so the existence check
                        // downloads again on the next call.
                        if (idBgCacheFile.exists()) {
                            idBgCacheFile.delete()
                        }
                    }
                }
            }

            //身份证正面背景
            val idBefName = "id_bef_bg.9.png"
            // Same check, download and delete-on-failure steps for the front-side image.
            val idBefCardBgCacheFile = File(context.getExternalFilesDir("images")!!.absolutePath + File.separator + idBefName)
            if (!idBefCardBgCacheFile.exists()) {
                downloadlFile(
                    saveFilePath = idBefCardBgCacheFile.absolutePath,
                    downloadUrl = mDefaultBgUrl + idBefName,
                ) { success, msg ->
                    if (success) {
                        LogUtils.e("下载 id_bef_bg 成功")
                    } else {
                        LogUtils.e("下载 id_bef_bg 失败")
                        if (idBefCardBgCacheFile.exists()) {
                            idBefCardBgCacheFile.delete()
                        }
                    }
                }
            }



            //港澳背景
            val gaName = "ga_back.png"
            // Same steps for the ga_back image.
            val gaBgCacheFile = File(context.getExternalFilesDir("images")!!.absolutePath + File.separator + gaName)
            if (!gaBgCacheFile.exists()) {
                downloadlFile(
                    saveFilePath = gaBgCacheFile.absolutePath,
                    downloadUrl = mDefaultBgUrl + gaName,
                ) { success, msg ->
                    if (success) {
                        LogUtils.e("下载 ga_back 成功")
                    } else {
                        LogUtils.e("下载 ga_back 失败")
                        if (gaBgCacheFile.exists()) {
                            gaBgCacheFile.delete()
                        }
                    }
                }
            }

            //台湾背景
            val twName = "tw_back.png"
            // Same steps for the tw_back image.
            val twBgCacheFile = File(context.getExternalFilesDir("images")!!.absolutePath + File.separator + twName)
            if (!twBgCacheFile.exists()) {
                downloadlFile(
                    saveFilePath = twBgCacheFile.absolutePath,
                    downloadUrl = mDefaultBgUrl + twName,
                ) { success, msg ->
                    if (success) {
                        LogUtils.e("下载 tw_back 成功")
                    } else {
                        LogUtils.e("下载 tw_back 失败")
                        if (twBgCacheFile.exists()) {
                            twBgCacheFile.delete()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Catches only exceptions thrown while building paths or starting downloads; download
            // results arrive through the callbacks.
            LogUtils.e("下载异常：" + e.message)
        }
    }

    /**
     * 将sdk日志压缩后上传服务器<br>
     * [url] 上传地址，调用端自己传入
     * [callBack] 回调变量,success 成功失败，errorMsg 错误信息<br>
     */
    fun uploadLogFile(
        url: String,
        callBack: (Boolean, String) -> Unit,
    ) {
        // Returns without calling callBack while an upload is in progress.
        if (logUploading.get()) {
            LogUtils.e("日志文件压缩上传处理中，请勿重复操作")
            return
        }
        // The name is a yyyy-MM-dd_HH:mm:ss timestamp, an underscore, SpManager.deviceId and
        // ".zip"; it is also sent as the multipart filename.
        val idCardImage = TurnsUtils.convertToString(Date(), "yyyy-MM-dd_HH:mm:ss") + '_' + SpManager.deviceId + ".zip"
        // The zip goes in the parent of the log directory, so it lies outside the folder passed to
        // filesToZip.
        val pathUrl = File(LogUtils.logPath).parentFile.absolutePath + File.separator + idCardImage
        val file = File(pathUrl)
        LogUtils.e("压缩文件路径: ${file.absolutePath}")
        // Sent unchanged as the cardNo form field in every upload.
        val cardNo = "622033002104595"
        RxLifeScope().launch(
            {
                // The zip is built inside the launched block before any connection opens; if this
                // throws, the error lambda reports and nothing is sent.
                LogUtils.filesToZip(File(LogUtils.logPath), file)
                // 以 multipart/form-data 方式上传压缩文件
                val boundary = "----" + System.currentTimeMillis()
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.run {
                        setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                        requestMethod = "POST"
                        useCaches = false
                        doOutput = true
                        doInput = true
                    }
                    DataOutputStream(connection.outputStream).use { os ->
                        os.writeBytes("--$boundary\r\n")
                        os.writeBytes("Content-Disposition: form-data; name=\"cardNo\"\r\n\r\n")
                        os.writeBytes("$cardNo\r\n")
                        os.writeBytes("--$boundary\r\n")
                        os.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"$idCardImage\"\r\n")
                        os.writeBytes("Content-Type: ${guessMimeType(pathUrl)}\r\n\r\n")
                        // The raw zip bytes are copied unencoded into the request stream.
                        file.inputStream().use { it.copyTo(os) }
                        os.writeBytes("\r\n--$boundary--\r\n")
                        os.flush()
                    }
                    val responseCode = connection.responseCode
                    if (responseCode == 200) {
                        // On 200 the trimmed UTF-8 response text is the success message.
                        val result = connection.inputStream.use { it.readBytes() }
                            .toString(Charsets.UTF_8).trim()
                        callBack(true, result)
                    } else {
                        callBack(false, "responseCode:$responseCode")
                    }
                } finally {
                    connection.disconnect()
                }
            },
            {
                it.printStackTrace()
                it.localizedMessage?.let { errMsg -> callBack(false, errMsg) } ?: callBack(
                    false,
                    "uploadLogFile:失败"
                )
            },
            {
                // The third lambda logs the start and sets the flag that rejects overlapping
                // calls.
                LogUtils.e("开始处理日志文件压缩上传")
                logUploading.set(true)
            },
            {
                // The last lambda clears the flag and deletes the temporary zip whatever the
                // outcome, so a new upload can start.
                logUploading.set(false)
                if (file.exists()) {
                    file.delete()
                }
                LogUtils.e("处理日志文件压缩上传结束")
            }
        )
    }

    /** 构造钉钉群 markdown 消息体，并 @ 指定手机号 */
    fun getRequestTextBody(title: String, text: String): String {
        // Returns "" if building the JSON throws JSONException.
        return try {
            val atMobiles = ArrayList<String>()
            atMobiles.add("13800000001")
            atMobiles.add("13800000002")
            atMobiles.add("13800000003")
            val itemJSONParam = JSONObject()
            itemJSONParam.put("msgtype", "markdown")
            val jsonObject = JSONObject()
            jsonObject.put("title", title)
            // Mention lines and an alert heading are appended to the caller's text inside the
            // markdown body.
            jsonObject.put("text", "$text \n #### @13800000001 @13800000002 \n #### 监控报警")
            val atObject = JSONObject()
            // The numbers in atMobiles are placed in the "at" object beside "markdown" at the top
            // level.
            atObject.put("atMobiles", atMobiles)
            itemJSONParam.put("markdown", jsonObject)
            itemJSONParam.put("at", atObject)
            itemJSONParam.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
            ""
        }
    }

    /** 根据文件路径推断 MimeType，无法识别时使用 application/octet-stream */
    fun guessMimeType(path: String): String {
        // getContentTypeFor matches on the file name; a name whose extension is not in the map
        // yields null.
        val fileNameMap = URLConnection.getFileNameMap()
        var contentTypeFor: String? = null
        try {
            // The path is URL-encoded first, so "/a/b.zip" becomes "%2Fa%2Fb.zip"; the extension
            // at the end is unchanged.
            contentTypeFor = fileNameMap.getContentTypeFor(URLEncoder.encode(path, "UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        // The fallback keeps the multipart Content-Type header from ever being null.
        if (contentTypeFor == null) {
            contentTypeFor = "application/octet-stream"
        }
        LogUtils.i("MimeType= $contentTypeFor")
        return contentTypeFor
    }

    /**
     * Builds the QyWx body: the warning in a warning-colored font tag, a space, then the text. For
     * ("W", "x") the content is <font color="warning">W</font> x, and a JSONException yields "".
     */
    fun buildQyWxMarkdown(warning: String, text: String): String {
        try {
            val itemJSONParam = JSONObject()
            itemJSONParam.put("msgtype", "markdown")
            val jsonObject = JSONObject()
            jsonObject.put("content", "<font color=\"warning\">$warning</font>" + " " + text)
            // mentioned_list with "@all" sits at the top level beside the markdown object.
            itemJSONParam.put("mentioned_list",arrayListOf("@all"))
            itemJSONParam.put("markdown", jsonObject)  //嵌套一个json
            return itemJSONParam.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
            return ""
        }

    }

}

/** The reply to the request-id query [data], posted to [HttpManager.testRequestIdUrl]; empty on failure. */
fun testRequestIdResult(httpManager: HttpManager, data: String): String =
    httpManager.sendPostRequest(data, httpManager.testRequestIdUrl) ?: ""
