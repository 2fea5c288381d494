/*
 * Zips the log file at LogUtils.logPath into zip, posts it to url as a multipart form together
 * with an snh text field, and passes the server's reply to back. The work runs on the IO
 * dispatcher. The callback reports success only when status 200 returned a non-empty body, and
 * otherwise gets an empty string. Exceptions from the connection or streams are not caught here
 * and propagate to the caller.
 */
package com.vallerex.net

import com.vallerex.utils.LogUtils
import com.vallerex.utils.ZipFileUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * 压缩并上传日志文件
 */
suspend fun uploadLogFileBlock(
    httpManager: HttpManager,
    zip: File,
    url: String,
    snh: String,
    uploadName: String,
    fileName: String,
    back: (Boolean, String) -> Unit
) {
    val response = withContext(Dispatchers.IO) {
        val outFile1: File = File(LogUtils.logPath)
        val fileList = ArrayList<File>()
        fileList.add(outFile1)
        // If zipping fails, the partial zip is deleted and an empty response is returned, which
        // back reports as failure.
        if (!ZipFileUtil.toZip(zip.absolutePath, fileList)) {
            zip.delete()
            LogUtils.e("ZipFileUtil 失败")
            return@withContext ""
        }
        val lineEnd = "\r\n"
        val hyphens = "--"
        // The Content-Type header declares the bare boundary. Each part in the body starts with
        // two hyphens before it, and the closing delimiter adds two more after it.
        val boundary = "----WebKitFormBoundary7MA4YWxkTrZu0gW"
        var response = ""
        val urlpath = URL(url)
        val urlConnection: HttpURLConnection = urlpath.openConnection() as HttpURLConnection
        urlConnection.setRequestProperty(
            "Content-Type", "multipart/form-data;boundary=$boundary"
        )
        //手动编写头文件
        urlConnection.setDoOutput(true)
        urlConnection.setDoInput(true)
        urlConnection.setRequestMethod("POST")
        urlConnection.setRequestProperty("Connection", "Keep-Alive")
        urlConnection.setRequestProperty("Charset", "UTF-8")
        urlConnection.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Linux; Android 10; ONEPLUS A5000) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.100 Mobile Safari/537.36"
        )
        urlConnection.setRequestProperty(
            "Accept",
            "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9"
        )
        urlConnection.setConnectTimeout(30000)
        urlConnection.setReadTimeout(30000)
        urlConnection.setUseCaches(false)
        // All request properties must be set before connect, because HttpURLConnection rejects
        // header changes once connected.
        urlConnection.connect()
        val stringBuffer = StringBuffer()
        // For snh "A1" this first part reads: hyphens and boundary, CRLF, the Content-Disposition
        // line naming snh, a blank line, then A1 and CRLF.
        stringBuffer.append(hyphens).append(boundary).append(lineEnd)
        stringBuffer.append("Content-Disposition: form-data; name=\"")
            .append("snh").append("\"")
            .append(lineEnd).append(lineEnd)
        stringBuffer.append(snh).append(lineEnd)
        stringBuffer.append(hyphens).append(boundary).append(lineEnd)
        stringBuffer.append("Content-Disposition: form-data; name=\"")
            .append("file").append("\"; filename=\"").append(uploadName)
            .append("\"").append(lineEnd)
        // The part's MIME type is derived from fileName, while the filename sent to the server is
        // uploadName.
        stringBuffer.append("Content-Type:").append(httpManager.guessMimeType(fileName))
            .append(lineEnd).append(lineEnd)
        val outputStream: OutputStream = urlConnection.getOutputStream()
        outputStream.write(stringBuffer.toString().toByteArray())
        val inputStream: InputStream = FileInputStream(zip)
        val buffer = ByteArray(512)
        var len: Int
        // The zip bytes are copied raw, in 512-byte chunks, directly after the file part's header.
        try {
            while (inputStream.read(buffer).also { len = it } != -1) {
                outputStream.write(buffer, 0, len)
            }
        } catch (e: Throwable) {
            urlConnection.disconnect()
            throw e
        } finally {
            inputStream.close()
        }
        stringBuffer.setLength(0)
        // This CRLF ends the file content before the closing delimiter.
        stringBuffer.append(lineEnd)
        // 请求结束标志
        stringBuffer.append(hyphens).append(boundary).append(hyphens).append(lineEnd)
        outputStream.write(stringBuffer.toString().toByteArray())
        outputStream.flush()
        outputStream.close()
        val code: Int = urlConnection.getResponseCode()
        LogUtils.e("上传日志文件code: $code")
        // Only a 200 status reads the body; any other code leaves response empty, so back receives
        // false.
        if (code == 200) {
            val `is`: InputStream = urlConnection.getInputStream()
            val baos = ByteArrayOutputStream()
            try {
                var len1: Int
                val buffer1 = ByteArray(256)
                while (`is`.read(buffer1).also { len1 = it } > 0) {
                    baos.write(buffer1, 0, len1)
                }
            } finally {
                `is`.close()
                baos.close()
                urlConnection.disconnect()
            }
            response = String(baos.toByteArray())
        } else {
            urlConnection.disconnect()
        }
        return@withContext response
    }
    back.invoke(response.length > 0, response)
}
