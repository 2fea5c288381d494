package com.chuanglan.nfc.sdk;

/**
 * Initialization callback interface.
 *
 * Mirrors {@link com.vallerex.listener.InitListener}.
 */
public interface CLInitCallback
{

    /**
     * Callback invoked when SDK initialization finishes.
     *
     * @param code Status code (see {@link com.chuanglan.nfc.sdk.enums.CLStatusCode})
     * @param msg  Status message
     */
    void onResponse(int code, String msg);
}
