/*
 * Sends HTTP POST requests through HttpURLConnection in three ways: a markdown JSON message to a
 * fixed group-notification address, URL-encoded form parameters to any address, or a raw JSON body
 * posted synchronously. The two callback-based senders start a coroutine through launchCatching
 * and do the blocking connection work on Dispatchers.IO. They read a 200 response in full, decode
 * it with the caller's charset and report (success, text) to the callback, and any thrown
 * exception reaches the same callback as a failure. testRequestId reuses the synchronous sender
 * off the calling thread.
 */
package com.vallerex.net

import com.vallerex.utils.LogUtils
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no per-request state, so one instance can serve concurrent calls; each call opens its own
 * connection.
 */
class HttpManager {

    /**
     * 企业微信群组消息通知地址
     * */
    private val qyWxGroupUrl = ""

    private fun buildQyWxMarkdown(message: String, title: String): String {
        with(StringBuilder()) {
            append("{")
            append("\"msgtype\": \"markdown\",")
            append("\"markdown\": {")
            append("\"content\": \"$message\",")
            append("\"mentioned_list\":[\"@all\"]")
            append("}")
            append("}")
            return this.toString()
        }
    }

    /**
     * 在协程中执行 [block], 出现异常时交给 [onError] 处理
     * */
    private fun launchCatching(block: suspend CoroutineScope.() -> Unit, onError: (Throwable) -> Unit) {
        // Each call starts an unscoped coroutine, so the request keeps running regardless of any
        // caller lifecycle, and the method returns before the request finishes.
        GlobalScope.launch {
            try {
                block()
            } catch (e: Throwable) {
                // Catching Throwable routes every failure, including a malformed URL, a timeout or
                // a bad charset name, into one callback path.
                onError(e)
            }
        }
    }

    /**
     *
     * 发送企业微信群组消息通知
     *
     * @param message 消息内容
     *
     * @param title 通知标题
     *
     * @param callback 回调 (是否成功,返回消息)
     *
     * @param charset 返回内容的字符编码
     *
     * */
    fun sendMsgToQyWxGroup(message: String, title: String, callback: (Boolean, String) -> Unit, charset: String) {
        // The callback runs from inside the coroutine, so callers must not assume it runs on the
        // thread that called this method.
        launchCatching({
            var result = ""
            withContext(Dispatchers.IO) {
                val u = URL(qyWxGroupUrl)
                var connection = u.openConnection() as HttpURLConnection
                connection.setRequestProperty(
                    "Content-Type",
                    "application/json"
                )
                connection.setRequestProperty("Accept", "*/*")
                // Connect and read each give up after 5 seconds, which is shorter than the 30
                // seconds the form sender allows.
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.requestMethod = "POST"
                connection.useCaches = false
                connection.doOutput = true
                connection.doInput = true

                val dos = DataOutputStream(
                    connection.outputStream
                )
                // The body is encoded with the platform default charset by toByteArray.
                val content = buildQyWxMarkdown(message, title)
                dos.write(content.toByteArray())
                dos.flush()
                dos.close()
                // Reading responseCode is what actually sends the request and waits for the
                // server's reply.
                val resultCode: Int = connection.responseCode
                if (HttpURLConnection.HTTP_OK == resultCode) {
                    val ins: InputStream = connection.inputStream
                    val bos = ByteArrayOutputStream()
                    var b: Int
                    try {
                        val buffer = ByteArray(256)
                        // read returns -1 at end of stream, which ends the loop; a 600-byte body
                        // arrives as chunks of 256, 256 and 88.
                        while (ins.read(buffer).also { b = it } > 0) {
                            bos.write(buffer, 0, b)
                        }
                    } finally {
                        ins.close()
                        bos.close()
                        // The connection is released in finally, so a read error still disconnects
                        // before the exception reaches launchCatching.
                        connection.disconnect()
                    }
                    val data: ByteArray = bos.toByteArray()
                    result = String(data, Charset.forName(charset))
                } else {
                    // Any status other than 200 is reported with its code, for example
                    // "responseCode = 404", and no body is read.
                    callback(false, "responseCode = $resultCode")
                    return@withContext
                }
            }
            // Success means a non-empty body, so a 200 response with an empty body reports false
            // with an empty message.
            callback(result.isNotEmpty(), result)
        }, {
            // 错误回调
            callback(false, it.message ?: "请求异常")
        })
    }

    /**
     * 发送post请求
     *
     * @param url 请求地址
     * @param contentType 请求类型
     * @param params 请求参数集合
     * @param callback 回调 (是否成功,返回消息)
     * @param charset 返回内容的字符编码
     * */
    fun sendPostRequest(url: String, contentType: String, params: HashMap<String, Any>, callback: (Boolean, String) -> Unit, charset: String) {
        launchCatching({
            LogUtils.i("readcard", "post url:>>${url}")
            var result = ""
            withContext(Dispatchers.IO) {
                val u = URL(url)
                var connection = u.openConnection() as HttpURLConnection
                connection.setRequestProperty(
                    "Content-Type",
                    contentType
                )
                connection.setRequestProperty("Accept", "*/*")
                // Allows 30 seconds for connecting and 30 for reading.
                connection.connectTimeout = 30000
                connection.readTimeout = 30000
                connection.requestMethod = "POST"
                connection.useCaches = false
                connection.doOutput = true
                connection.doInput = true

                val dos = DataOutputStream(
                    connection.outputStream
                )

                val sb = StringBuilder()
                // HashMap iteration order is unspecified, so the parameter order in the body can
                // vary between runs.
                for ((key, value) in params) {
                    if (sb.isNotEmpty()) {
                        sb.append("&")
                    }
                    // Keys and values are UTF-8 form-encoded, for example {a=1, b="x y"} becomes
                    // "a=1&b=x+y"; values are turned into text with toString first.
                    sb.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value.toString(), "UTF-8"))
                }
                val content = sb.toString()
                dos.write(content.toByteArray())
                dos.flush()
                dos.close()
                val resultCode: Int = connection.responseCode
                if (HttpURLConnection.HTTP_OK == resultCode) {
                    val ins: InputStream = connection.inputStream
                    val bos = ByteArrayOutputStream()
                    var b: Int
                    try {
                        val buffer = ByteArray(256)
                        while (ins.read(buffer).also { b = it } > 0) {
                            bos.write(buffer, 0, b)
                        }
                    } finally {
                        ins.close()
                        bos.close()
                        connection.disconnect()
                    }
                    val data: ByteArray = bos.toByteArray()
                    result = String(data, Charset.forName(charset))
                } else {
                    callback(false, "responseCode = $resultCode")
                    return@withContext
                }
            }
            callback(result.isNotEmpty(), result)
        }, {
            // 错误回调
            callback(false, it.message ?: "请求异常")
        })
    }

    /**
     * 发送post请求并同步返回结果
     *
     * @param message 请求内容
     * @param url 请求地址
     * @return 返回内容, 请求失败时返回 null
     * */
    fun sendPostRequest(message: String, url: String): String? {
        // Blocks the calling thread until the reply arrives or times out, and any exception, from
        // a bad URL to a timeout, is turned into null.
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "*/*")
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            connection.requestMethod = "POST"
            connection.useCaches = false
            connection.doOutput = true
            connection.doInput = true
            // use closes the output stream even if the write fails.
            DataOutputStream(connection.outputStream).use { it.write(message.toByteArray()) }
            try {
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    // The body is decoded with the platform default charset, unlike the callback
                    // senders, which take a charset argument.
                    connection.inputStream.use { String(it.readBytes()) }
                } else {
                    null
                }
            } finally {
                // Disconnects whether or not the status was 200.
                connection.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 请求回执请求编号
     *
     * @param url 请求地址
     * @param timestamp 请求时间戳
     * @param callback 回调 (回执请求编号)
     * */
    fun testRequestId(url: String, timestamp: String, callback: (String) -> Unit) {
        GlobalScope.launch {
            // timestamp is inserted without quotes, so it must already be valid JSON number text
            // for the body to parse.
            var person =
                """
                {
                    "RequestTimestamp": $timestamp,
                    "ApplicationId": "YOUR_APPLICATION_ID"
                }
                """.trimIndent()

            // Runs the blocking synchronous sender on the IO dispatcher; a failed request becomes
            // an empty string.
            val result = withContext(Dispatchers.IO) {
                sendPostRequest(person, url) ?: ""
            }
            // The callback always fires once, with an empty string on any failure, so callers
            // cannot tell a failure from an empty reply.
            callback(result)
        }
    }
}
