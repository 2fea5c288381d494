/*
 * Copies a library TalvaDexData into a new CLEPassportData, one getter to one same-named setter.
 * The fields fall into three groups: holder identity, head photo with authentication results, and
 * the remaining document fields. Entry and exit are logged with the document number, and the exit
 * log also gives the holder name. CLPassportListenerAdapter calls it before a passport result
 * reaches the user listener.
 */
package com.chuanglan.nfc.sdk.internal;

import com.chuanglan.nfc.sdk.bean.CLEPassportData;
import com.chuanglan.nfc.sdk.utils.CLLogUtils;
import com.vallerex.bean.TalvaDexData;

/**
 * NFC_SDK_ONCALLBACK: 护照/电子证件数据映射器
 *
 * <p>将原始 SDK 的 {@link TalvaDexData} 逐字段映射为 CL 前缀的 {@link CLEPassportData}。
 */
public final class CLPassportDataMapper {

    private CLPassportDataMapper() {}

    /**
     * 将原始护照数据转换为 CL 前缀包装类
     *
     * @param data 原始 SDK 解析的护照数据
     * @return CL 前缀包装类，data 为 null 时返回 null
     */
    public static CLEPassportData fromOriginal(TalvaDexData data) {
        // The null test in the ternary guards getDocumentNumber, so a null passport logs the text
        // null instead of throwing.
        CLLogUtils.d("NFC_SDK_ONCALLBACK", "CLPassportDataMapper.fromOriginal",
                "input=", data == null ? "null" : "TalvaDexData(docNo=" + data.getDocumentNumber() + ")");
        if (data == null) return null;

        // Every field of the result comes from this one source object, so the wrapper holds no
        // passport value the source lacked.
        CLEPassportData out = new CLEPassportData();
        // 基础身份字段
        out.setNameOfHolder(data.getNameOfHolder());
        out.setPrimaryIdentifier(data.getPrimaryIdentifier());
        out.setSecondaryIdentifier(data.getSecondaryIdentifier());
        out.setGender(data.getGender());
        out.setDateOfBirth(data.getDateOfBirth());
        out.setNationality(data.getNationality());
        out.setDateOfExpiry(data.getDateOfExpiry());
        out.setDocumentNumber(data.getDocumentNumber());
        // 照片 / 认证字段
        out.setHeadBitmap(data.getHeadBitmap());
        out.setPassiveAuth(data.getPassiveAuth());
        out.setChipAuth(data.getChipAuth());
        // 其他字段
        out.setDuration(data.getDuration());
        out.setMrz(data.getMrz());
        out.setPersonNumber(data.getPersonNumber());
        out.setIdNumber(data.getIdNumber());
        out.setImage(data.getImage());
        out.setUuid(data.getUuid());
        out.setIssuesNumber(data.getIssuesNumber());
        out.setPlace(data.getPlace());

        CLLogUtils.d("NFC_SDK_ONCALLBACK", "CLPassportDataMapper.fromOriginal.result",
                "output=CLEPassportData(name=" + out.getNameOfHolder() + ", docNo=" + out.getDocumentNumber() + ")");
        return out;
    }
}
