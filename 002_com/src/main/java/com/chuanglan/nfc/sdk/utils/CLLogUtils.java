/*
 * Joins varargs log messages into one " | "-separated string, writes it to Android logcat only
 * when CLLogConstant.IS_DEBUG is set, and forwards every message to an optional listener whether
 * or not logcat output is on. The listener sits in a static field, so one call to setLogListener
 * covers all callers.
 */
package com.chuanglan.nfc.sdk.utils;

import android.util.Log;

import com.chuanglan.nfc.sdk.CLLogConstant;
import com.chuanglan.nfc.sdk.CLLogListener;

/**
 * 日志工具类，受CLLogConstant.IS_DEBUG控制输出到logcat，同时通过监听器上报日志给调用方。
 */
public final class CLLogUtils {
    /**
     * Holds at most one listener: setting another replaces it, and setting null stops forwarding.
     */
    private static CLLogListener sLogListener;

    private CLLogUtils() {
    }

    public static void setLogListener(CLLogListener listener) {
        sLogListener = listener;
    }

    public static void v(String tag, Object... message) {
        String msg = buildMessage(message);
        if (CLLogConstant.IS_DEBUG) {
            Log.v(tag, msg);
        }
        notifyListener("v", tag, msg);
    }

    public static void d(String tag, Object... message) {
        String msg = buildMessage(message);
        if (CLLogConstant.IS_DEBUG) {
            Log.d(tag, msg);
        }
        notifyListener("d", tag, msg);
    }

    public static void i(String tag, Object... message) {
        String msg = buildMessage(message);
        if (CLLogConstant.IS_DEBUG) {
            Log.i(tag, msg);
        }
        notifyListener("i", tag, msg);
    }

    public static void w(String tag, Object... message) {
        String msg = buildMessage(message);
        if (CLLogConstant.IS_DEBUG) {
            Log.w(tag, msg);
        }
        notifyListener("w", tag, msg);
    }

    public static void e(String tag, Object... message) {
        String msg = buildMessage(message);
        if (CLLogConstant.IS_DEBUG) {
            Log.e(tag, msg);
        }
        notifyListener("e", tag, msg);
    }

    public static void e(String tag, Throwable tr, Object... message) {
        String msg = buildMessage(message);
        if (CLLogConstant.IS_DEBUG) {
            Log.e(tag, msg, tr);
        }
        // The listener gets no Throwable, so the stack trace text is appended to the message after
        // " | ".
        notifyListener("e", tag, msg + " | " + Log.getStackTraceString(tr));
    }

    /**
     * A null or empty array gives "". For example, ("open", 3, null) becomes "open | 3 | null",
     * because StringBuilder.append writes a null element as "null".
     */
    private static String buildMessage(Object... message) {
        if (message == null || message.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < message.length; i++) {
            if (i > 0) {
                sb.append(" | ");
            }
            sb.append(message[i]);
        }
        return sb.toString();
    }

    private static void notifyListener(String level, String tag, String msg) {
        // Reading the static field once means the null check and the call use the same listener,
        // even if another thread changes it in between.
        CLLogListener listener = sLogListener;
        if (listener != null) {
            try {
                // Anything the listener throws is swallowed, so a logging call never fails because
                // of its callback.
                listener.onLog(level, tag, msg);
            } catch (Exception ignored) {
            }
        }
    }
}
