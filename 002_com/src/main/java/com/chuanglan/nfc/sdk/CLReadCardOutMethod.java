/*
 * Wraps the core card-read object so integrators work with their own callback types. init relays
 * the core init result after filling in an empty message, and every read start wraps the listener
 * in an adapter before passing it to the core object. The documented order is init, then one of
 * the readCardStart variants, then readCardStop or readCardReleaseDestory. The passport subclass
 * shares the same core object through getOriginal.
 */
package com.chuanglan.nfc.sdk;

import android.content.Intent;
import android.nfc.Tag;

import com.chuanglan.nfc.sdk.enums.CLStatusCode;
import com.chuanglan.nfc.sdk.internal.CLReadCardListenerAdapter;
import com.chuanglan.nfc.sdk.utils.CLLogUtils;
import com.vallerex.listener.InitListener;
import com.vallerex.readcard.ReadCardOutMethod;

/**
 * Card read method class
 *
 * <p>Obtain this instance via {@link CLReadSettingBuilder#buildCreate()},
 * then call {@link #init} to initialize.
 */
public class CLReadCardOutMethod
{

    private final ReadCardOutMethod method;

    public CLReadCardOutMethod(ReadCardOutMethod method)
    {
        this.method = method;
    }

    /**
     * Package-private, so only classes in this package, such as the passport subclass, can reach
     * the core object.
     */
    ReadCardOutMethod getOriginal()
    {
        return method;
    }

    /**
     * Initialize the SDK (asynchronous).
     *
     * @param callback Initialization callback
     */
    public void init(CLInitCallback callback)
    {
        CLLogUtils.d(CLLogConstant.TAG_INIT, "CLReadCardOutMethod.init()");
        method.readCardInit(new InitListener()
        {
            @Override
            public void onResponse(int code, String msg)
            {
                // The message is enriched before logging, so the log and the callback see the same
                // text.
                String safeMsg = enrichInitMsg(code, msg);
                CLLogUtils.d(CLLogConstant.TAG_INOUT_CALLBACK, "init.onResponse", "code=", code, "msg=", safeMsg);
                // A null callback is allowed; the result is then only logged.
                if (callback != null)
                {
                    callback.onResponse(code, safeMsg);
                }
            }
        });
    }

    /**
     * When msg is empty, replace it with the message of the matching {@link CLStatusCode},
     * or a generic unknown-status text if no status matches the code.
     */
    private static String enrichInitMsg(int code, String msg)
    {
        // A non-empty core message always takes priority over the status table.
        if (msg != null && !msg.isEmpty())
        {
            return msg;
        }

        // A linear scan of the status enum in declaration order, so if two constants share a code,
        // the first one wins. A code that matches no constant falls through to a fallback text
        // that includes the code.
        for (CLStatusCode status : CLStatusCode.values())
        {
            if (status.getCode() == code)
            {
                return status.getMsg();
            }
        }

        return "未知状态(code=" + code + ")";
    }

    /**
     * Start reading from a Foreground Dispatch Intent.
     *
     * @param intent   Intent delivered by the system
     * @param listener Read result callback
     */
    public void readCardStart(Intent intent, CLReadCardListener listener)
    {
        CLLogUtils.d(CLLogConstant.TAG_READ_CARD, "readCardStart(Intent)", "intent=", intent);
        // Each start wraps the listener in a new adapter, so results go to the listener passed in
        // this call.
        method.readCardStart(intent, new CLReadCardListenerAdapter(listener));
    }

    /**
     * Start reading from a Foreground Dispatch Tag.
     *
     * @param tag      Tag delivered by the system
     * @param listener Read result callback
     */
    public void readCardStart(android.nfc.Tag tag, CLReadCardListener listener)
    {
        CLLogUtils.d(CLLogConstant.TAG_NFC, "readCardStart(Tag)", "tag=", tag);
        // Logs under the NFC tag rather than the read-card tag that the other start methods use.
        method.readCardStart(tag, new CLReadCardListenerAdapter(listener));
    }

    /**
     * Start reading the card.
     *
     * @param listener Read result callback
     */
    public void readCardStart(CLReadCardListener listener)
    {

        CLLogUtils.d(CLLogConstant.TAG_READ_CARD, "readCardStart()");
        method.readCardStart(new CLReadCardListenerAdapter(listener));
    }

    /**
     * Start reading the card for a single time.
     *
     * @param listener Read result callback
     */
    public void readCardOnceStart(CLReadCardListener listener)
    {

        CLLogUtils.d(CLLogConstant.TAG_READ_CARD, "readCardOnceStart()");
        method.readCardOnceStart(new CLReadCardListenerAdapter(listener));
    }

    /**
     * Stop card reading.
     */
    public void readCardStop()
    {
        CLLogUtils.d(CLLogConstant.TAG_READ_CARD, "readCardStop()");
        method.readCardStop();
    }

    /**
     * Release and destroy the SDK.
     */
    public void readCardReleaseDestory()
    {

        CLLogUtils.d(CLLogConstant.TAG_INIT, "readCardReleaseDestory()");
        method.readCardReleaseDestory();
    }
}
