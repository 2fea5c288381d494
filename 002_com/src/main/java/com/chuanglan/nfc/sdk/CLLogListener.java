package com.chuanglan.nfc.sdk;

/**
 * CL NFC SDK log listener
 *
 * Implement this interface to receive log output from the SDK.
 * Set via {@link CLReadCardManager#setLogListener(CLLogListener)}.
 *
 * Usage example:
 * <pre>{@code
 * // 1. Set up log listener
 * CLReadCardManager.setLogListener((tag, level, msg) -> {
 *     // Forward to your own logging framework
 *     YourLogger.log(tag, level, msg);
 * });
 *
 * // 2. Enable Logcat output as well (optional)
 * CLReadCardManager.setDebug(true);
 * }</pre>
 */
public interface CLLogListener
{

    /**
     * Log callback
     *
     * @param tag   Log tag (uniformly prefixed with NFC_SDK_, such as NFC_SDK_INIT)
     * @param level Log level
     * @param msg   Log message body
     */
    void onLog(String tag, String level, String msg);
}
