package com.chuanglan.nfc.sdk.bean;

import lombok.Data;

/** A foreign permanent-residence card read, as the wrapper SDK hands it out. */
@Data
public class CLYjzCard {
    private String birthday;
    private String cardType;
    private String endDate;
    private String historicalNumber;
    private String id;
    private String nameChinese;
    private String nameEnglish;
    private String nameEnglishAdd;
    private String nationlity;
    private String renewalNumber;
    private String sex;
    private String startDate;
    private String cardVersion;
    private String issue;
    private byte[] image;
    private byte[] fingerPrint;
    private byte[] imageA;
    private byte[] imageB;
}
