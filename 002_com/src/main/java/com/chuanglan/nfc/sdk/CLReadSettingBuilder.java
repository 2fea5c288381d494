/*
 * Collects read settings for the core builder and turns them into a card-read wrapper. Most build*
 * methods log the value and pass it straight to the wrapped core builder. appID, authToken and
 * card type are instead held in fields and only applied inside buildCreate. buildCreate then adds
 * the log switch, the built-in credentials and server, the card type and the combined token, and
 * throws if either token part is missing. Each setter returns this for chaining, and values
 * already passed on stay in the core builder.
 */
package com.chuanglan.nfc.sdk;

import android.content.Context;

import com.chuanglan.nfc.sdk.enums.CLDecodeImageType;
import com.chuanglan.nfc.sdk.enums.CLReadCardType;
import com.chuanglan.nfc.sdk.utils.CLLogUtils;
import com.vallerex.enums.ReadCardType;
import com.vallerex.readcard.ReadCardManager;
import com.vallerex.readcard.ReadSettingBuilder;

/**
 * Card read configuration builder
 *
 * <p>Wraps {@link com.vallerex.readcard.ReadSettingBuilder}:
 * <ul>
 *     <li>Built-in server IP / port are automatically configured; primary and standby are the same</li>
 *     <li>User credentials configured via {@link #buildAppID(String)} and {@link #buildAuthToken(String)}; token fixed as {@code appId,token}</li>
 *     <li>Card type defaults to NFC</li>
 *     <li>Configuration logs emitted by all build* methods (tag: NFC_SDK_CONFIG)</li>
 * </ul>
 * <p>
 * After calling relevant configuration methods, create the SDK operation instance via {@link #buildCreate()}.
 */
public class CLReadSettingBuilder
{

    /** Built-in fixed server host */
    private static final String FIXED_SERVER_IP = "nfc-gateway.example";
    /** Built-in fixed server port */
    private static final int FIXED_SERVER_PORT = 9999;
    /** Built-in Android SDK authentication credentials */
    private static final String FIXED_APP_ID = "YOUR_APP_ID";
    /**
     * The key and secret are never written to the log in clear; buildCreate masks both.
     */
    private static final String FIXED_APP_KEY = "YOUR_APP_KEY";
    private static final String FIXED_APP_SECRET = "YOUR_APP_SECRET";


    /**
     * The core builder obtained from the core manager for the given context. Settings passed to it
     * are kept there, not in this class.
     */
    private final ReadSettingBuilder builder;

    /** Customer ID / AppId, configured via {@link #buildAppID(String)} */
    private String appID;

    /** User token, configured via {@link #buildAuthToken(String)} */
    private String authToken;

    /** Card type; NFC is used when unset (see {@link #buildCreate()}) */
    private CLReadCardType readCardType;

    /**
     * Create a configuration builder
     *
     * @param context Context used to obtain the settings
     */
    public CLReadSettingBuilder(Context context)
    {
        // Each builder gets its own core builder from the core manager.
        this.builder = ReadCardManager.builder(context);
    }

    /**
     * Package-private access to the core builder for other classes in this package.
     */
    ReadSettingBuilder getOriginal()
    {
        return builder;
    }

    // ======================== Log Configuration ========================

    /**
     * Configure built-in log printing.
     *
     * @param isOpen   Whether to open
     * @param logRoute Log directory
     */
    public CLReadSettingBuilder buildOpenLog(boolean isOpen, String logRoute)
    {
        CLLogUtils.d(CLLogConstant.TAG_CONFIG, "buildOpenLog", "open=", isOpen, "path=", logRoute);
        // buildCreate calls the same core method again with the debug switch and an empty path,
        // after any call made here.
        builder.buildOpenLog(isOpen, logRoute);
        return this;
    }

    // ======================== Basic Configuration ========================

    /**
     * Configure the encode key.
     *
     * @param key Key string
     */
    public CLReadSettingBuilder buildEncodeKey(String key)
    {
        // At most the first four characters reach the log: "abcdef" is logged as "abcd***", and
        // null or empty is logged as "***".
        CLLogUtils.d(CLLogConstant.TAG_CONFIG, "buildEncodeKey", "key=", key == null || key.isEmpty() ? "***" : key.substring(0, Math.min(4, key.length())) + "***");
        builder.buildEncodeKey(key);
        return this;
    }

    /**
     * Configure the customer ID / AppId.
     * <p>
     * Must pair with {@link #buildAuthToken(String)}; together they form
     * the token authentication credential: {@code appId,token}.
     *
     * @param appID Customer ID / AppId
     */
    public CLReadSettingBuilder buildAppID(String appID)
    {
        CLLogUtils.d(CLLogConstant.TAG_CONFIG, "buildAppID", "appID=", appID);
        // Only stored here; nothing is sent to the core builder until buildCreate joins this value
        // with the token.
        this.appID = appID;
        return this;
    }

    /**
     * Configure the user token.
     * <p>
     * Must pair with {@link #buildAppID(String)}; the value passed on is {@code appId,token}.
     *
     * @param authToken Token issued by the server
     */
    public CLReadSettingBuilder buildAuthToken(String authToken)
    {
        // The token value is never logged; a non-null token shows as "***", and null shows as
        // null.
        CLLogUtils.d(CLLogConstant.TAG_CONFIG, "buildAuthToken", "token=", authToken == null ? null : "***");
        // Kept until buildCreate, where a null or empty token makes it throw.
        this.authToken = authToken;
        return this;
    }

    /**
     * Whether to allow repeated ID card results.
     *
     * @param isRepeat true to allow repeat; false not allowed
     */
    public CLReadSettingBuilder buildResultRepeatIdCard(boolean isRepeat)
    {
        CLLogUtils.d(CLLogConstant.TAG_CONFIG, "buildResultRepeatIdCard", "repeat=", isRepeat);
        builder.buildResultRepeatIdCard(isRepeat);
        return this;
    }

    /**
     * Whether to open local cache.
     *
     * @param isOpen true to open
     */
    public CLReadSettingBuilder buildOpenLocalCache(boolean isOpen)
    {
        CLLogUtils.d(CLLogConstant.TAG_CONFIG, "buildOpenLocalCache", "open=", isOpen);
        builder.buildOpenLocalCache(isOpen);
        return this;
    }

    /**
     * Configure the card type.
     *
     * @param readCardType Card type; NFC is used when null
     */
    public CLReadSettingBuilder buildReadCardType(CLReadCardType readCardType)
    {
        CLLogUtils.d(CLLogConstant.TAG_CONFIG, "buildReadCardType", "type=", readCardType);
        // Null is accepted and becomes NFC at creation time. Conversion to the core enum happens
        // only in buildCreate.
        this.readCardType = readCardType;
        return this;
    }

    // ======================== Image Configuration ========================

    /**
     * Configure the image decoding method.
     *
     * @param imageType Decoding method; null leaves the setting unchanged
     */
    public CLReadSettingBuilder buildDecodeImageType(CLDecodeImageType imageType)
    {
        CLLogUtils.d(CLLogConstant.TAG_CONFIG, "buildDecodeImageType", "type=", imageType);
        // A null type skips the core call, so the core builder keeps whatever decode type it
        // already had.
        if (imageType != null)
        {
            builder.buildDecodeImageType(imageType.toOriginal());
        }
        return this;
    }

    /**
     * Configure whether to return the ID card photo.
     *
     * @param isNeed true to return
     */
    public CLReadSettingBuilder buildNeedIdCardPhoto(boolean isNeed)
    {
        CLLogUtils.d(CLLogConstant.TAG_CONFIG, "buildNeedIdCardPhoto", "need=", isNeed);
        builder.buildNeedIdCardPhoto(isNeed);
        return this;
    }

    /**
     * Configure whether to remove the white background from the ID card photo.
     *
     * @param isDel true to remove
     */
    public CLReadSettingBuilder buildDelIdCardPhotoWhiteBg(boolean isDel)
    {
        CLLogUtils.d(CLLogConstant.TAG_CONFIG, "buildDelIdCardPhotoWhiteBg", "del=", isDel);
        builder.buildDelIdCardPhotoWhiteBg(isDel);
        return this;
    }

    /**
     * Configure whether to request and deliver the passport photo.
     *
     * @param needPassportPhoto true to request
     */
    public CLReadSettingBuilder buildNeedPassportPhoto(boolean needPassportPhoto)
    {
        CLLogUtils.d(CLLogConstant.TAG_CONFIG, "buildNeedPassportPhoto", "need=", needPassportPhoto);
        builder.buildNeedPassportPhoto(needPassportPhoto);
        return this;
    }

    /**
     * Whether to deliver asynchronous request results.
     *
     * <p>Results are notified via {@link CLReadCardListener#onAsynResult}.
     *
     * @param isAsyn true to enable
     */
    public CLReadSettingBuilder buildIsAsynApiResult(boolean isAsyn)
    {
        CLLogUtils.d(CLLogConstant.TAG_CONFIG, "buildIsAsynApiResult", "isAsyn=", isAsyn);
        builder.buildIsAsynApiResult(isAsyn);
        return this;
    }

    /**
     * Set the reboot gating time.
     *
     * @param gatingTime Interval (minutes)
     */
    public CLReadSettingBuilder buildReBootGatTime(long gatingTime)
    {
        CLLogUtils.d(CLLogConstant.TAG_CONFIG, "buildReBootGatTime", "minutes=", gatingTime);
        // The value goes to the core builder unchanged. The minute unit comes from the parameter
        // description; no conversion happens here.
        builder.buildReBootGatTime(gatingTime);
        return this;
    }

    /**
     * Ping heartbeat for network keep-alive.
     *
     * @param isOpen Whether to open
     * @param tims   Heartbeat interval
     */
    public CLReadSettingBuilder buildPingNetHeartbeat(boolean isOpen, long tims)
    {
        CLLogUtils.d(CLLogConstant.TAG_CONFIG, "buildPingNetHeartbeat", "enable=", isOpen, "interval=", tims);
        // The interval is passed on without unit conversion or a range check.
        builder.buildPingNetHeartbeat(isOpen, tims);
        return this;
    }

    /**
     * Create SDK operation instance.
     *
     * <p>Token authentication is mandatory; before calling, you must first invoke
     * {@link #buildAppID(String)} and {@link #buildAuthToken(String)}.
     * Missing either will throw {@link IllegalStateException}.
     *
     * <p>The token string passed to the core SDK is {@code appId + "," + authToken}.
     *
     * @return Card read operation instance for calling {@code init} / {@code readCardStart}
     * @throws IllegalStateException Missing appID or authToken, token authentication mandatory
     */
    public CLReadCardOutMethod buildCreate()
    {
        // Core SDK log follows the debug switch, with the default log path
        builder.buildOpenLog(CLLogConstant.IS_DEBUG, "");

        // Fixed Android SDK authentication credentials
        builder.buildAppId(FIXED_APP_ID, FIXED_APP_KEY, FIXED_APP_SECRET);
        // The credentials are fixed and applied on every build, and only the app ID appears in the
        // log.
        CLLogUtils.d(CLLogConstant.TAG_CONFIG, "buildCreate.fixedCredentials",
                "appId=", FIXED_APP_ID, "appKey=", "***", "appSecret=", "***");

        // Fixed built-in server: primary and standby are the same
        builder.buildIpAndPort(FIXED_SERVER_IP, FIXED_SERVER_PORT);
        // The standby entry gets the same host and port as the primary, so a switch to standby
        // still targets the same server.
        builder.buildStandbyIpAndPort(FIXED_SERVER_IP, FIXED_SERVER_PORT);
        CLLogUtils.d(CLLogConstant.TAG_CONFIG, "buildCreate.fixedServer",
                "ip=", FIXED_SERVER_IP, "port=", FIXED_SERVER_PORT, "standby=", true);

        // Card type, NFC by default
        builder.buildReadCardType(readCardType == null
                ? ReadCardType.NFC
                : readCardType.toOriginal());

        // Token authentication mandatory: must explicitly configure buildAppID + buildAuthToken
        if (appID == null || appID.isEmpty() || authToken == null || authToken.isEmpty())
        {
            // This check runs after the log, credentials, server and card type are already set on
            // the core builder, so those stay applied even when it throws. Both fields must be
            // non-null and non-empty; for example, appID "a" with an empty token throws.
            throw new IllegalStateException(
                    "token 鉴权为必须配置：请在 buildCreate() 之前调用 buildAppID(appId) 和 buildAuthToken(token)"
                            + "（token 由服务端调用获取授权 Token 接口下发）");
        }

        // Token authentication: pass appId,token to the core SDK
        builder.buildUserKeyType(appID + "," + authToken, "CLYZ_NFC_IDCard");
        // The combined value is the appID, a comma and the token: "a1" and "t9" give "a1,t9", and
        // the log shows only "a1,***".
        CLLogUtils.d(CLLogConstant.TAG_CONFIG, "buildCreate.applyTokenAuth",
                "value=", appID + ",***", "key=", "CLYZ_NFC_IDCard");

        // Logs the switch value that was passed to the core log setting at the start of this
        // method.
        CLLogUtils.d(CLLogConstant.TAG_CONFIG, "CLReadSettingBuilder.buildCreate", "openLog=", CLLogConstant.IS_DEBUG);
        // Each call returns a new wrapper around whatever the core builder's buildCreate returns;
        // for passport reads it is the wrapper with the passport read methods.
        CLReadCardOutMethod method = new CLReadCardOutMethod(builder.buildCreate());
        return readCardType == CLReadCardType.NFC_PASSPORT ? new CLPassportOutMethod(method) : method;
    }
}
