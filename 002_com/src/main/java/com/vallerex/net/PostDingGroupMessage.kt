/*
 * Posts a JSON text body to the HttpManager's dingGroupUrl on the IO dispatcher and reports the
 * outcome through callback. The body comes from getRequestTextBody; the response is read fully
 * into memory and decoded with charsetName, and back in the caller's context the callback gets
 * true only when that text is non-empty.
 */
package com.vallerex.net

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 发送消息到钉钉群
 */
suspend fun HttpManager.postDingGroupMessage(title: String, content: String, callback: (Boolean, String) -> Unit, charsetName: String) {

    var errorMessage: String? = null
    withContext(Dispatchers.IO) {

        URL(dingGroupUrl).openConnection().let {

            val connection = it as HttpURLConnection

            connection.apply {
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "*/*")
                connectTimeout = 5000
                readTimeout = 5000
                requestMethod = "POST"
                useCaches = false
                doOutput = true
                doInput = true
            }

            val dos = DataOutputStream(connection.outputStream)
            // toByteArray() with no argument encodes UTF-8; charsetName only affects decoding the
            // response.
            val bytes = getRequestTextBody(title, content).toByteArray()
            dos.write(bytes) // 只支持utf-8编码
            dos.flush()
            dos.close()

            val code = connection.responseCode
            // A non-200 status records the code as the message and returns the empty string, so
            // the final let reports false once with that message.
            if (code != HttpURLConnection.HTTP_OK) {
                errorMessage = "responseCode = $code"
                connection.errorStream?.close()
                connection.disconnect()
                return@withContext ""
            }

            val input = connection.inputStream
            val bos = ByteArrayOutputStream()
            try {
                val buf = ByteArray(256)
                var len = 0
                // apply stores each read count in len before the comparison, so a read of 0 or -1
                // ends the loop.
                while (input.read(buf).apply { len = this } > 0) {
                    bos.write(buf, 0, len)
                }
            } finally {
                input.close()
                bos.close()
                connection.disconnect()
            }
            String(bos.toByteArray(), Charset.forName(charsetName))

        }

    }.let {
        callback.invoke(it.isNotEmpty(), errorMessage ?: it)
    }
}
