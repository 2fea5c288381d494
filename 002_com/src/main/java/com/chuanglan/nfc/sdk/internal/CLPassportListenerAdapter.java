/*
 * Extends the base bridge so that passport reads reach a passport-aware listener as
 * CLEPassportData, while every other callback keeps the base behaviour.
 */
package com.chuanglan.nfc.sdk.internal;

import com.chuanglan.nfc.sdk.CLPassportReadCardListener;
import com.chuanglan.nfc.sdk.bean.CLEPassportData;
import com.chuanglan.nfc.sdk.utils.CLLogUtils;
import com.vallerex.bean.TalvaDexData;

/**
 * NFC_SDK_INOUTCALLBACK: 护照数据回调适配器
 *
 * <p>继承 {@link CLReadCardListenerAdapter}，覆盖 {@code onReadPassportSuccess} 回调，
 * 自动将原始 TalvaDexData 转换为 CL 前缀包装类 CLEPassportData。
 */
public class CLPassportListenerAdapter extends CLReadCardListenerAdapter {

    public CLPassportListenerAdapter(CLPassportReadCardListener listener) {
        super(listener);
    }

    @Override
    public void onReadPassportSuccess(TalvaDexData passport) {
        CLLogUtils.d("NFC_SDK_INOUTCALLBACK",
                "onReadPassportSuccess", "name=", passport == null ? null : passport.getNameOfHolder(),
                "docNo=", passport == null ? null : passport.getDocumentNumber());
        // This test is false when the listener is null, so the passport result is dropped after
        // logging. The base method is not called, so the result is logged only once.
        if (listener instanceof CLPassportReadCardListener) {
            CLEPassportData res = CLPassportDataMapper.fromOriginal(passport);
            ((CLPassportReadCardListener) listener).onReadPassportSuccess(res);
        }
    }
}
