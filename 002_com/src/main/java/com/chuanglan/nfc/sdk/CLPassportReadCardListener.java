package com.chuanglan.nfc.sdk;

import com.chuanglan.nfc.sdk.bean.CLEPassportData;

/**
 * Passport reading listener interface
 *
 * <p>Extends {@link CLReadCardListener} and adds the
 * {@link #onReadPassportSuccess(CLEPassportData)} callback.
 */
public interface CLPassportReadCardListener extends CLReadCardListener
{

    /**
     * Passport data result
     *
     * @param data Parsed passport data
     */
    void onReadPassportSuccess(CLEPassportData data);
}
