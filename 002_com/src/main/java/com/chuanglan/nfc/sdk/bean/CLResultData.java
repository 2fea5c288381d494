/*
 * Plain holder for a converted read result: a type string plus four card slots of the same
 * CLIdCardData shape. CLResultDataMapper fills it and leaves a slot null whenever the matching
 * slot in the source result is null.
 */
package com.chuanglan.nfc.sdk.bean;

public class CLResultData {
    private String type;
    private CLIdCardData idCard;
    private CLIdCardData gatCard;
    private CLIdCardData yjzNewCard;
    private CLIdCardData yjzOldCard;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public CLIdCardData getIdCard() { return idCard; }
    public void setIdCard(CLIdCardData idCard) { this.idCard = idCard; }
    public CLIdCardData getGatCard() { return gatCard; }
    public void setGatCard(CLIdCardData gatCard) { this.gatCard = gatCard; }
    public CLIdCardData getYjzNewCard() { return yjzNewCard; }
    public void setYjzNewCard(CLIdCardData yjzNewCard) { this.yjzNewCard = yjzNewCard; }
    public CLIdCardData getYjzOldCard() { return yjzOldCard; }
    public void setYjzOldCard(CLIdCardData yjzOldCard) { this.yjzOldCard = yjzOldCard; }
}
