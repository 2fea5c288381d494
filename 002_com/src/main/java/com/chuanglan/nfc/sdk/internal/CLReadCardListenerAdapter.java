/*
 * Registered with the library as its ReadCardListener, it logs each callback and then forwards it
 * to the optional user listener. ID-card records go through CLIdCardDataMapper first; states, IC
 * card numbers, photos and async results pass through unchanged. Passport results stop here unless
 * a subclass overrides that callback.
 */
package com.chuanglan.nfc.sdk.internal;

import android.graphics.Bitmap;

import com.chuanglan.nfc.sdk.CLReadCardListener;
import com.chuanglan.nfc.sdk.bean.CLIdCardData;
import com.chuanglan.nfc.sdk.utils.CLLogUtils;
import com.vallerex.bean.TalvaDexData;
import com.vallerex.bean.IdCardData;
import com.vallerex.listener.ReadCardListener;

/**
 * NFC_SDK_INOUTCALLBACK: 底层数据回调桥接适配器
 *
 * <p>实现 {@link ReadCardListener} 接口，桥接在原始 SDK 与 SDK 用户之间。
 * 每次回调以 {@code NFC_SDK_INOUTCALLBACK} 标签记录日志：
 * <ul>
 *   <li>{@code onReadIDCardSuccess} — 身份证数据自动转换为 {@link CLIdCardData} 后传递给用户</li>
 *   <li>其余回调（onReadCardState/ICCard/Photo/AsynResult 等）在日志中直接输出传参</li>
 * </ul>
 */
public class CLReadCardListenerAdapter implements ReadCardListener {

    /**
     * May be null; every forwarding method checks it, and with no listener the callbacks are only
     * logged. It is protected so subclasses can test its runtime type.
     */
    protected final CLReadCardListener listener;

    public CLReadCardListenerAdapter(CLReadCardListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReadCardState(int type, String msg) {
        CLLogUtils.d("NFC_SDK_INOUTCALLBACK", "onReadCardState",
                "type=", type, "msg=", msg);
        // The int type and the message are forwarded as received and are not translated to
        // CLStatusCode.
        if (listener != null) listener.onReadCardState(type, msg);
    }

    @Override
    public void onReadICCardSuccess(String sbStr, int bankType) {
        CLLogUtils.d("NFC_SDK_INOUTCALLBACK", "onReadICCardSuccess",
                "icNumber=", sbStr, "type=", bankType);
        if (listener != null) listener.onReadICCardSuccess(sbStr, bankType);
    }

    @Override
    public void onReadIDCardSuccess(IdCardData idCard) {
        CLLogUtils.d("NFC_SDK_INOUTCALLBACK", "onReadIDCardSuccess",
                "id=", idCard == null ? null : idCard.getId());
        if (listener != null) {
            // A null record from the library reaches the user as null, because the mapper returns
            // null for null input.
            listener.onReadIDCardSuccess(CLIdCardDataMapper.fromOriginal(idCard));
        }
    }

    @Override
    public void onReadPassportSuccess(TalvaDexData talvaDexData) {
        CLLogUtils.d("NFC_SDK_INOUTCALLBACK", "onReadPassportSuccess",
                "name=", talvaDexData == null ? null : talvaDexData.getNameOfHolder());
        // 护照回调由子类 CLPassportListenerAdapter 处理，基类仅记录日志
    }

    @Override
    public void onReadIDCardPhoto(Bitmap photo, Bitmap indentityPhoto) {
        // Photos are logged only as byte counts, with 0 for a missing bitmap, so the log lines
        // carry sizes rather than image data.
        CLLogUtils.d("NFC_SDK_INOUTCALLBACK", "onReadIDCardPhoto",
                "frontSize=", photo == null ? 0 : photo.getByteCount(),
                "backSize=", indentityPhoto == null ? 0 : indentityPhoto.getByteCount());
        if (listener != null) listener.onReadIDCardPhoto(photo, indentityPhoto);
    }

    @Override
    public void onAsynResult(boolean status, String message, String requetId) {
        CLLogUtils.d("NFC_SDK_INOUTCALLBACK", "onAsynResult",
                "isSuccess=", status, "msg=", message, "requestId=", requetId);
        if (listener != null) listener.onAsynResult(status, message, requetId);
    }
}
