package com.chuanglan.nfc.sdk.bean;

import android.graphics.Bitmap;
import com.vallerex.bean.FingerPrintData;
import java.util.List;
import lombok.Data;

/** An ID card read, as the wrapper SDK hands it out (the fields of the core IdCardData). */
@Data
public class CLIdCardData {
    private String address;
    private String birthday;
    private String dn;
    private String endDate;
    private String id;
    private byte[] image;
    private String issue;
    private String msid;
    private String name;
    private String nation;
    private String sex;
    private String startDate;
    private int type;
    private String uuid;
    private Bitmap bitmap;
    private long distime;
    private byte[] frontPhoto;
    private byte[] backPhoto;
    private String requestId;
    private List<FingerPrintData> fingerPrintData;
    private byte[] fingerPrint;
    private String cardType;
    private String historicalNumber;
    private String nameChinese;
    private String nameEnglish;
    private String nameEnglishAdd;
    private String nationlity;
    private String renewalNumber;
    private String cardVersion;
    private String passCheckId;
    private String issuesNumber;
}
