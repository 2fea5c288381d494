/*
 * Streams an HTTP GET response into a local file on the IO dispatcher, then calls the callback
 * back in the caller's context. Exceptions from connecting, reading or writing propagate out of
 * the suspend call, so the callback here only ever receives true.
 */
package com.vallerex.net

import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
* 下载文件
*/
suspend fun downloadFile(url: String, path: String, callback: (Boolean, String) -> Unit) =

    withContext(Dispatchers.IO) {

        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 30000
        connection.readTimeout = 30000
        connection.requestMethod = "GET"
        connection.setRequestProperty("Charset", "UTF-8")
        connection.useCaches = false

        val inputStream = connection.inputStream
        val outputStream = FileOutputStream(path)
        val buf = ByteArray(1024)
        var len: Int
        while (true) {
            // read returns -1 at end of stream; only len bytes are written, so a short final chunk
            // isn't padded to 1024.
            len = inputStream.read(buf)
            if (len == -1) {
                break
            }
            outputStream.write(buf, 0, len)
        }

        inputStream.close()
        outputStream.close()
        connection.disconnect()

        true

    }.run {
        callback.invoke(this, "下载成功")
    }
