/*
 * Receives card-reading events for ID cards, IC cards, passports, M1 data and APDU discovery. Only
 * onReadCardState is abstract. Every other callback has an empty default body, so an implementer
 * overrides just the events it needs.
 */
package com.vallerex.listener;

import android.graphics.Bitmap;

import com.vallerex.bean.TalvaDexData;
import com.vallerex.bean.IdCardData;

public interface ReadCardListener {

    default void onReadICCardSuccess(String ic, int cardType) {
    }

    default void onAPDUFindCardSuccess(byte[] data) {
    }

    /**
     * The one callback every implementer must supply; it reports a numeric state together with a
     * message.
     */
    void onReadCardState(int state, String message);

    default void onReadIDCardSuccess(IdCardData idCardData) {
    }

    default void onReadIDCardPhoto(Bitmap bitmapHead, Bitmap bitmapFingrt) {
    }

    default void onReadPassportSuccess(TalvaDexData drPassport) {
    }

    default void onAsynResult(boolean flag, String event, String remsg) {

    }

    default void onResultM1Data(byte[] ResultData) {
    }

    default void onCheckFP(boolean bl, String mse, byte[] msgBody) {
    }
}
