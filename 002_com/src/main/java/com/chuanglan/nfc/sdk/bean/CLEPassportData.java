package com.chuanglan.nfc.sdk.bean;

import android.graphics.Bitmap;
import lombok.Data;

/** An ePassport read, as the wrapper SDK hands it out. */
@Data
public class CLEPassportData {
    private String nameOfHolder;
    private String primaryIdentifier;
    private String secondaryIdentifier;
    private String gender;
    private String dateOfBirth;
    private String nationality;
    private String dateOfExpiry;
    private String documentNumber;
    private Bitmap headBitmap;
    private boolean passiveAuth;
    private boolean chipAuth;
    private long duration;
    private String mrz;
    private String personNumber;
    private String idNumber;
    private byte[] image;
    private String uuid;
    private String issuesNumber;
    private String place;
}
