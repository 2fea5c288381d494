/*
 * Converts a library ResultData into CLResultData by copying its type string and sending each of
 * the four card slots through CLIdCardDataMapper. Each slot is mapped on its own, so a result with
 * one populated slot yields one filled slot and three null slots.
 */
package com.chuanglan.nfc.sdk.internal;

import com.chuanglan.nfc.sdk.bean.CLResultData;
import com.chuanglan.nfc.sdk.utils.CLLogUtils;
import com.vallerex.bean.ResultData;

/**
 * NFC_SDK_ONCALLBACK: 结果数据映射器
 *
 * <p>将原始 SDK 的 {@link ResultData} 逐字段映射为 CL 前缀的 {@link CLResultData}。
 * 内部的四个 {@code IdCardData} 子字段同样通过 {@link CLIdCardDataMapper} 转换。
 */
public final class CLResultDataMapper {

    private CLResultDataMapper() {}

    /**
     * 将原始结果数据转换为 CL 前缀包装类
     *
     * @param data 原始 SDK 解析的结果数据
     * @return CL 前缀包装类，data 为 null 时返回 null
     */
    public static CLResultData fromOriginal(ResultData data) {
        CLLogUtils.d("NFC_SDK_ONCALLBACK", "CLResultDataMapper.fromOriginal",
                "input=", data == null ? "null" : "ResultData(type=" + data.getType() + ")");
        if (data == null) return null;

        CLResultData out = new CLResultData();
        // The type is copied as is; nothing here checks that it agrees with which slots are
        // filled.
        out.setType(data.getType());
        // 四个子字段各自通过 CLIdCardDataMapper 转换
        out.setIdCard(CLIdCardDataMapper.fromOriginal(data.getIdCard()));
        out.setGatCard(CLIdCardDataMapper.fromOriginal(data.getGatCard()));
        out.setYjzNewCard(CLIdCardDataMapper.fromOriginal(data.getYjzNewCard()));
        out.setYjzOldCard(CLIdCardDataMapper.fromOriginal(data.getYjzOldCard()));

        CLLogUtils.d("NFC_SDK_ONCALLBACK", "CLResultDataMapper.fromOriginal.result",
                "output=CLResultData(type=" + out.getType() + ")");
        return out;
    }
}
