package com.syrorio.nodelink.http;

import com.syrorio.nodelink.http.extend.HttpClientFactory;
import com.syrorio.nodelink.http.extend.HttpRequestPoster;
import com.syrorio.nodelink.utils.BlockingObjectInputStream;
import com.syrorio.nodelink.utils.DataUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 *
 * This is the reference HTTP client implementation for sending P2P traffic over HTTP.  It POSTs the given bytes
 * to the URL and reads the response.  The factory acts as its own request poster, so newClient() returns this
 * instance.
 *
 */

public class DefaultHttpClientFactory implements HttpClientFactory, HttpRequestPoster {
    static {
        // Default connect and read timeouts (ms)
        System.setProperty("sun.net.client.defaultConnectTimeout", "" + (15 * 1000));
        System.setProperty("sun.net.client.defaultReadTimeout", "" + (15 * 1000));
    }

    /**
     * Requests are sent as a binary POST and the response is read back.
     *
     * MIME_TYPE is sent as the Content-Type header; it can be set to change the mime type to something else.
     */
    public static String MIME_APPLICATION = "application/octet-stream";
    public static String MIME_IMAGE = "image/png";
    public static String MIME_AUDIO = "audio/x-wav";
    public static String MIME_PLAINTEXT = "text/plain";
    public static String MIME_HTML = "text/html";
    public static String MIME_TYPE = MIME_APPLICATION;
    public static void setMimeType(String mystupidassmimetype) {
        MIME_TYPE = mystupidassmimetype;
    }

    public HttpRequestPoster newClient() {
        return this;
    }

    HttpURLConnection lastconn;

    public InputStream doPost(URL url, byte[] tosend, int len, BlockingObjectInputStream bois) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        if (len > 0) {
            conn.setFixedLengthStreamingMode(len + tosend.length);
        }

        conn.setDoOutput(true);
        if (MIME_TYPE != null) {
            conn.setRequestProperty("Content-Type", MIME_TYPE);
        }
        conn.connect();
        OutputStream out = conn.getOutputStream();
        out.write(tosend);
        out.flush();
        int N = 0;
        if (len > 0) {
            while (N != -1) {
                byte[] dat = (byte[]) bois.next();
                out.write(dat);
                out.flush();
            }
        }

        out.close();
        lastconn = conn;
        return new BufferedInputStream(conn.getInputStream());
    }

    public byte[] doPost(URL url, byte[] tosend) throws Exception {
        URLConnection conn = url.openConnection();
        conn.setDoOutput(true);
        if (MIME_TYPE != null) {
            conn.setRequestProperty("Content-Type", MIME_TYPE);
        }
        conn.connect();
        OutputStream out = conn.getOutputStream();
        out.write(tosend);
        out.flush();
        out.close();

        InputStream in = new BufferedInputStream(conn.getInputStream());
        return DataUtils.readAll(in);
    }

    public void close() {
        try {
            lastconn.disconnect();
        } catch (Throwable t) {
        }
    }

}
