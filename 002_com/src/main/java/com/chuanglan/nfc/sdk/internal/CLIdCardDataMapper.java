/*
 * Converts one library ID-card record into a new CLIdCardData by passing each getter result to the
 * same-named setter, with no validation or transformation. The input is logged before the null
 * check, so null calls are traced too, and the resulting id is logged after the copy.
 * CLReadCardListenerAdapter uses it for single-card callbacks, and CLResultDataMapper calls it
 * once per card slot.
 */
package com.chuanglan.nfc.sdk.internal;

import com.chuanglan.nfc.sdk.bean.CLIdCardData;
import com.chuanglan.nfc.sdk.utils.CLLogUtils;
import com.vallerex.bean.IdCardData;

/**
 * NFC_SDK_ONCALLBACK: 身份证数据映射器
 *
 * <p>将原始 SDK 的 {@link IdCardData} 逐字段映射为 CL 前缀的 {@link CLIdCardData}。
 */
public final class CLIdCardDataMapper {

    private CLIdCardDataMapper() {}

    /**
     * 将原始身份证数据转换为 CL 前缀包装类
     *
     * @param data 原始 SDK 解析的身份证数据
     * @return CL 前缀包装类，data 为 null 时返回 null
     */
    public static CLIdCardData fromOriginal(IdCardData data) {
        // The input label is built by concatenation, which invokes the record's toString before
        // the log call runs, whatever the log level.
        CLLogUtils.d("NFC_SDK_ONCALLBACK", "CLIdCardDataMapper.fromOriginal",
                "input=", data == null ? "null" : "IdCardData(" + data + ")");
        if (data == null) return null;

        // A new object on each call, so setting a field on the result never changes the source
        // record; values are passed on exactly as the getters return them.
        CLIdCardData out = new CLIdCardData();
        // 基础字段
        out.setAddress(data.getAddress());
        out.setBirthday(data.getBirthday());
        out.setDn(data.getDn());
        out.setEndDate(data.getEndDate());
        out.setId(data.getId());
        out.setImage(data.getImage());
        out.setIssue(data.getIssue());
        out.setMsid(data.getMsid());
        out.setName(data.getName());
        out.setNation(data.getNation());
        out.setSex(data.getSex());
        out.setStartDate(data.getStartDate());
        out.setType(data.getType());
        out.setUuid(data.getUuid());
        // 图片 / 指纹 / 扩展字段
        out.setBitmap(data.getBitmap());
        out.setDistime(data.getDistime());
        out.setFrontPhoto(data.getFrontPhoto());
        out.setBackPhoto(data.getBackPhoto());
        out.setRequestId(data.getRequestId());
        out.setFingerPrintData(data.getFingerPrintData());
        out.setFingerPrint(data.getFingerPrint());
        out.setCardType(data.getCardType());
        out.setHistoricalNumber(data.getHistoricalNumber());
        out.setNameChinese(data.getNameChinese());
        out.setNameEnglish(data.getNameEnglish());
        out.setNameEnglishAdd(data.getNameEnglishAdd());
        out.setNationlity(data.getNationlity());
        out.setRenewalNumber(data.getRenewalNumber());
        out.setCardVersion(data.getCardVersion());
        out.setPassCheckId(data.getPassCheckId());
        out.setIssuesNumber(data.getIssuesNumber());

        CLLogUtils.d("NFC_SDK_ONCALLBACK", "CLIdCardDataMapper.fromOriginal.result",
                "output=CLIdCardData(id=" + out.getId() + ")");
        return out;
    }
}
