package com.chuanglan.nfc.sdk;

import android.graphics.Bitmap;

import com.chuanglan.nfc.sdk.bean.CLIdCardData;

/**
 * Card read listener interface
 *
 * Integrators must implement this interface to receive card read results.
 */
public interface CLReadCardListener
{


    /**
     * ID card read result
     *
     * @param data Parsed ID card data
     */
    void onReadIDCardSuccess(CLIdCardData data);

    /**
     * IC card read result
     *
     * @param cardNo   Card number
     * @param cardType Card type
     */
    void onReadICCardSuccess(String cardNo, int cardType);

    /**
     * ID card photo result
     *
     * @param charPhoto Character (card) photo
     * @param desPhoto  Watermarked face photo
     */
    void onReadIDCardPhoto(Bitmap charPhoto, Bitmap desPhoto);

    /**
     * Read process status callback
     *
     * @param code Status code
     * @param msg  Status message
     */
    void onReadCardState(int code, String msg);

    /**
     * Asynchronous request result callback
     *
     * Used when {@link CLReadSettingBuilder#buildIsAsynApiResult(boolean)} is set to true.
     *
     * @param isSuccess Whether the asynchronous request succeeded
     * @param appId     Current application appID
     * @param msg       Description information
     */
    void onAsynResult(boolean isSuccess, String appId, String msg);
}
