/*
 * Copies a library IdCardDataResult into a new CLIdCardDataResult field by field, logging the id
 * on entry and the id plus name on exit. It covers a smaller field set than CLIdCardDataMapper and
 * renames the two underscore image getters. Nothing is checked or converted, and a null input is
 * logged and then returned as null.
 */
package com.chuanglan.nfc.sdk.internal;

import com.chuanglan.nfc.sdk.bean.CLIdCardDataResult;
import com.chuanglan.nfc.sdk.utils.CLLogUtils;
import com.vallerex.bean.IdCardDataResult;

/**
 * NFC_SDK_ONCALLBACK: 证件结果数据映射器
 *
 * <p>将原始 SDK 的 {@link IdCardDataResult} 逐字段映射为 CL 前缀的 {@link CLIdCardDataResult}。
 */
public final class CLIdCardDataResultMapper {

    private CLIdCardDataResultMapper() {}

    /**
     * 将原始证件结果数据转换为 CL 前缀包装类
     *
     * @param data 原始 SDK 解析的证件结果数据
     * @return CL 前缀包装类，data 为 null 时返回 null
     */
    public static CLIdCardDataResult fromOriginal(IdCardDataResult data) {
        // getId is reached only for non-null data, because the ternary tests for null first.
        CLLogUtils.d("NFC_SDK_ONCALLBACK", "CLIdCardDataResultMapper.fromOriginal",
                "input=", data == null ? "null" : "IdCardDataResult(id=" + data.getId() + ")");
        if (data == null) return null;

        CLIdCardDataResult out = new CLIdCardDataResult();
        // 基础字段
        out.setId(data.getId());
        out.setStartDate(data.getStartDate());
        out.setBirthday(data.getBirthday());
        out.setSex(data.getSex());
        out.setAddress(data.getAddress());
        out.setName(data.getName());
        out.setIssue(data.getIssue());
        out.setImage(data.getImage());
        out.setEndDate(data.getEndDate());
        out.setNation(data.getNation());
        out.setPassCheckId(data.getPassCheckId());
        out.setIssuesNumber(data.getIssuesNumber());
        // The order of the setter calls carries no meaning; each copy is independent of the
        // others.
        out.setCardType(data.getCardType());
        // 原始 SDK 使用 getImage_a/getImage_b，需显式映射到 setImageA/setImageB
        out.setFingerPrint(data.getFingerPrint());
        out.setImageA(data.getImage_a());
        out.setImageB(data.getImage_b());

        CLLogUtils.d("NFC_SDK_ONCALLBACK", "CLIdCardDataResultMapper.fromOriginal.result",
                "output=CLIdCardDataResult(id=" + out.getId() + ", name=" + out.getName() + ")");
        return out;
    }
}
