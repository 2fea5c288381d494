/*
 * Copies a library YjzCard into a new CLYjzCard field by field and renames the underscore image
 * getters to ImageA and ImageB. The input id is logged before the null check, and the id with the
 * nameChinese value is logged after the copy. No validation or conversion happens in between.
 */
package com.chuanglan.nfc.sdk.internal;

import com.chuanglan.nfc.sdk.bean.CLYjzCard;
import com.chuanglan.nfc.sdk.utils.CLLogUtils;
import com.vallerex.bean.YjzCard;

/**
 * NFC_SDK_ONCALLBACK: YjzCard 卡片数据映射器
 *
 * <p>将原始 SDK 的 {@link YjzCard} 逐字段映射为 CL 前缀的 {@link CLYjzCard}。
 */
public final class CLYjzCardMapper {

    private CLYjzCardMapper() {}

    /**
     * 将原始 YjzCard 卡片数据转换为 CL 前缀包装类
     *
     * @param data 原始 SDK 解析的 YjzCard 卡片数据
     * @return CL 前缀包装类，data 为 null 时返回 null
     */
    public static CLYjzCard fromOriginal(YjzCard data) {
        // getId is called only on a non-null card; a null input logs the text null and returns
        // null.
        CLLogUtils.d("NFC_SDK_ONCALLBACK", "CLYjzCardMapper.fromOriginal",
                "input=", data == null ? "null" : "YjzCard(id=" + data.getId() + ")");
        if (data == null) return null;

        CLYjzCard out = new CLYjzCard();
        // 基础字段
        out.setBirthday(data.getBirthday());
        out.setCardType(data.getCardType());
        out.setEndDate(data.getEndDate());
        out.setHistoricalNumber(data.getHistoricalNumber());
        out.setId(data.getId());
        out.setNameChinese(data.getNameChinese());
        out.setNameEnglish(data.getNameEnglish());
        out.setNameEnglishAdd(data.getNameEnglishAdd());
        out.setNationlity(data.getNationlity());
        out.setRenewalNumber(data.getRenewalNumber());
        out.setSex(data.getSex());
        out.setStartDate(data.getStartDate());
        out.setCardVersion(data.getCardVersion());
        out.setIssue(data.getIssue());
        out.setImage(data.getImage());
        out.setFingerPrint(data.getFingerPrint());
        // 原始 SDK 使用 getImage_a/getImage_b，需显式映射到 setImageA/setImageB
        out.setImageA(data.getImage_a());
        out.setImageB(data.getImage_b());

        CLLogUtils.d("NFC_SDK_ONCALLBACK", "CLYjzCardMapper.fromOriginal.result",
                "output=CLYjzCard(id=" + out.getId() + ", nameChinese=" + out.getNameChinese() + ")");
        return out;
    }
}
