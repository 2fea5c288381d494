package com.chuanglan.nfc.sdk.bean;

import lombok.Data;

/** A card read fetched by request id, as the wrapper SDK hands it out. */
@Data
public class CLIdCardDataResult {
    private String id;
    private String startDate;
    private String birthday;
    private String sex;
    private String address;
    private String name;
    private String issue;
    private byte[] image;
    private String endDate;
    private String nation;
    private String passCheckId;
    private String issuesNumber;
    private String cardType;
    private byte[] fingerPrint;
    private byte[] imageA;
    private byte[] imageB;
}
