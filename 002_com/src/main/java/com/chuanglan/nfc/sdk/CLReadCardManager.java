/*
 * Static entry points for the SDK. init hands the Application to the core manager, and builder
 * returns a settings builder for a context. The two log setters control the wrapper's own log
 * lines: one filters them through the shared switch, the other forwards them to a listener.
 */
package com.chuanglan.nfc.sdk;

import android.app.Application;
import android.content.Context;

import com.chuanglan.nfc.sdk.utils.CLLogUtils;
import com.vallerex.readcard.ReadCardManager;

/**
 * Card read manager
 *
 * <p>Provides SDK initialization, builder entry, and log control.
 */
public class CLReadCardManager
{

    private CLReadCardManager()
    {
    }

    /**
     * Initialize the SDK (call once in Application.onCreate)
     *
     * @param application Application instance
     */
    public static void init(Application application)
    {
        CLLogUtils.i(CLLogConstant.TAG_INIT, "CLReadCardManager.init", "app=", application);
        ReadCardManager.init(application);
    }

    /**
     * Get a builder instance for configuring various parameters
     *
     * @param context Context used to obtain the settings
     * @return Configuration builder
     */
    public static CLReadSettingBuilder builder(Context context)
    {
        CLLogUtils.d(CLLogConstant.TAG_CONFIG, "CLReadCardManager.builder", "context=", context);
        return new CLReadSettingBuilder(context);
    }

    /**
     * Enable or disable SDK log output
     *
     * <p>Sets {@link CLLogConstant#IS_DEBUG}, which is also passed to the core SDK's
     * log switch in {@link CLReadSettingBuilder#buildCreate()}.
     *
     * @param isDebug true to enable debug logging
     */
    public static void setDebug(boolean isDebug)
    {
        // Only updates the shared flag. The core SDK picks the flag up when buildCreate runs, so
        // it must be set before building to affect core logging.
        CLLogConstant.IS_DEBUG = isDebug;
        CLLogUtils.i(CLLogConstant.TAG_INIT, "CLReadCardManager.setDebug", "isDebug=", isDebug);
    }

    /**
     * Set the SDK log listener
     *
     * @param listener Log callback
     */
    public static void setLogListener(CLLogListener listener)
    {
        // Stores the listener in the logging utility first, so the confirmation line written next
        // can already reach the new listener.
        CLLogUtils.setLogListener(listener);
        CLLogUtils.i(CLLogConstant.TAG_INIT, "CLReadCardManager.setLogListener", "listener=", listener);
    }
}
