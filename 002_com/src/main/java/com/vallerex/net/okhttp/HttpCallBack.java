/*
 * Posts a UTF-8 JSON body to a URL over HttpURLConnection and reports whether the server accepted
 * it, leaving the outcome in the shared static response field. sendPost builds the connection
 * through getHttpURLConnection and writes the body. It then parses a 200 body that mentions "code"
 * with Gson, or it records the HTTP status, -4 for an unusable body, or -5 for an exception.
 * Callers read response after sendPost returns, and because this is one static field, concurrent
 * posts overwrite each other's result.
 */
package com.vallerex.net.okhttp;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.vallerex.utils.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpCallBack {

    // error code: -4返回数据错误 -5发送数据异常，非200时为 HTTP 响应码

    public static volatile HttpCallBackResponse response;

    public static boolean sendPost(String url, String message) {

        HttpURLConnection httpURLConnection = null;
        try {
            // 创建连接
            httpURLConnection = getHttpURLConnection(url);

            try (DataOutputStream outputStream = new DataOutputStream(httpURLConnection.getOutputStream())) {
                outputStream.write(message.getBytes("UTF-8"));
                outputStream.flush();
                outputStream.close();
            }

            // 获取响应码
            int responseCode = httpURLConnection.getResponseCode();
            // 检查响应码以确保请求成功
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // 处理接收到的数据
                try (InputStream inputStream = httpURLConnection.getInputStream();
                     ByteArrayOutputStream outputStream1 = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    // Copies until read returns -1 at end of stream, so bodies of any length are
                    // collected in 4096-byte chunks.
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        outputStream1.write(buffer, 0, bytesRead);
                    }
                    String responseData = new String(outputStream1.toByteArray(), "UTF-8");
                    // This check guards Gson, so an empty body or a body without "code" (an HTML
                    // error page, for example) is stored as -4 and not parsed; a body like
                    // {"code":...} is parsed and isSuccess decides the result.
                    if (!TextUtils.isEmpty(responseData) && responseData.contains("code")) {
                        response = JsonUtils.INSTANCE.getGson().fromJson(responseData, HttpCallBackResponse.class);
                        return response.isSuccess();
                    }
                    response = new HttpCallBackResponse(-4, "返回数据错误：" + responseData);
                } catch (Exception ignore) {
                    // 读取失败时记录 -5，返回 false
                    response = new HttpCallBackResponse(-5, "" + ignore.getMessage());
                } finally {
                    // 关闭连接
                    httpURLConnection.disconnect();
                }
            } else {
                // Codes above zero are therefore HTTP statuses with their reason phrase, for
                // example 404 with "Not Found", while -4 and -5 are local.
                response = new HttpCallBackResponse(responseCode, httpURLConnection.getResponseMessage());
                httpURLConnection.disconnect();
            }
        } catch (Exception e) {
            // Failures while connecting, writing or reading the status end up here; a null
            // exception message becomes the text "null" through the string concatenation.
            response = new HttpCallBackResponse(-5, "" + e.getMessage());
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        } finally {
            String message1 = "sendPost: url --> " + url + "  , message --> " + message + "  , response --> " + JsonUtils.INSTANCE.getGson().toJson(response);
        }
        // Reached on every path except a parsed 200 body, so false covers HTTP errors, -4, -5 and
        // read failures alike.
        return false;
    }


    @NonNull
    public static HttpURLConnection getHttpURLConnection(String url) throws IOException {
        URL requestUrl = new URL(url);
        // 打开连接
        HttpURLConnection httpURLConnection = (HttpURLConnection) requestUrl.openConnection();
        // 设置Content-Type头信息
        httpURLConnection.setRequestProperty("Content-Type", "application/json");
        httpURLConnection.setRequestProperty("Accept", "*/*");
        // 设置连接超时
        httpURLConnection.setConnectTimeout(5000);
        httpURLConnection.setReadTimeout(5000);
        // 设置请求方法为POST
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setUseCaches(false);
        // setDoOutput(true) lets sendPost call getOutputStream; with both timeouts at 5000 ms, a
        // stalled server makes sendPost fail after about five seconds per phase.
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setDoInput(true);
        return httpURLConnection;
    }
}
