/*
 * Holds the shared log switch and the tag strings that the SDK's log calls pass to the logging
 * utility. Every tag is spelled out in full with the same prefix that TAG_PREFIX holds. IS_DEBUG
 * is a mutable static: the manager's debug setter writes it, and a settings builder reads it when
 * it creates its card-read instance.
 */
package com.chuanglan.nfc.sdk;

/**
 * SDK internal log constants (not exposed to integrators).
 * <p>
 * SDK logging is controlled by one switch: {@link #IS_DEBUG}.
 */
public final class CLLogConstant
{
    /**
     * Private constructor, because the class only carries static members and is never
     * instantiated.
     */
    private CLLogConstant()
    {
    }

    /** Master log switch. Managed by {@link CLReadCardManager#setDebug(boolean)}; defaults to false. */
    public static boolean IS_DEBUG = false;

    /** Unified log tag prefix */
    public static final String TAG_PREFIX = "NFC_SDK_";

    /** Initialization and release */
    public static final String TAG_INIT = "NFC_SDK_INIT";

    /** Card read lifecycle */
    public static final String TAG_READ_CARD = "NFC_SDK_READ_CARD";

    /** NFC hardware detection and foreground dispatch */
    public static final String TAG_NFC = "NFC_SDK_NFC";

    /** Passport reading */
    public static final String TAG_PASSPORT = "NFC_SDK_PASSPORT";

    /** Builder configuration */
    public static final String TAG_CONFIG = "NFC_SDK_CONFIG";

    /** Initialization callback chain */
    public static final String TAG_INOUT_CALLBACK = "NFC_SDK_INOUTCALLBACK";

    /** Asynchronous callback chain */
    public static final String TAG_ON_CALLBACK = "NFC_SDK_ONCALLBACK";

    /** Error / exception */
    public static final String TAG_ERROR = "NFC_SDK_ERROR";
}
