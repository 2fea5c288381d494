/*
 * Adds passport reads to the card-read wrapper by sharing the same core read object. As a result,
 * init, stop and release inherited from the parent act on the same instance the passport reads
 * use. Each read method logs only the lengths of the document number, dates or MRZ, never their
 * values. It then forwards the call to the core object with the integrator's listener wrapped in a
 * passport adapter. A read starts from either a dispatch Intent or the Tag taken from it.
 */
package com.chuanglan.nfc.sdk;

import android.content.Intent;
import android.nfc.Tag;

import com.chuanglan.nfc.sdk.internal.CLPassportListenerAdapter;
import com.chuanglan.nfc.sdk.utils.CLLogUtils;

/**
 * Passport reading method class
 *
 * <p>Extends {@link CLReadCardOutMethod} and adds passport-specific reading methods.
 *
 * <p>Supports two modes:
 * <ul>
 *     <li><b>Direct mode</b> — Pass individual fields (document number, date of birth, date of expiry)</li>
 *     <li><b>MRZ upload mode</b> — Pass a pre-built MRZ string</li>
 * </ul>
 */
public class CLPassportOutMethod extends CLReadCardOutMethod
{

    /**
     * Reuses the core object of an existing wrapper instead of creating a new one. A null argument
     * throws NullPointerException.
     */
    public CLPassportOutMethod(CLReadCardOutMethod method)
    {
        super(method.getOriginal());
    }

    // ======================== Direct mode ========================

    /**
     * Read passport data from a Foreground Dispatch Intent (direct mode)
     *
     * @param intent         Foreground Dispatch delivered Intent
     * @param documentNumber Document number
     * @param dateOfBirth    Date of birth (YYMMDD)
     * @param dateOfExpiry   Date of expiry (YYMMDD)
     * @param listener       Read result callback
     */
    public void readPassportStart(Intent intent, String documentNumber, String dateOfBirth,
                                  String dateOfExpiry, CLPassportReadCardListener listener)
    {
        // Lengths are logged in place of the values, with null logged as 0. For example, a
        // nine-character document number logs docNoLen=9.
        CLLogUtils.d(CLLogConstant.TAG_PASSPORT, "readPassportStart(Intent, info)",
                "docNoLen=", documentNumber == null ? 0 : documentNumber.length(),
                "dobLen=", dateOfBirth == null ? 0 : dateOfBirth.length(),
                "doeLen=", dateOfExpiry == null ? 0 : dateOfExpiry.length());
        // A new adapter is made for every call, so each read reports to the listener given for
        // that call.
        getOriginal().readPassportStart(intent, documentNumber, dateOfBirth, dateOfExpiry,
                new CLPassportListenerAdapter(listener));
    }

    /**
     * Read passport data from a Tag (direct mode)
     *
     * @param tag            Foreground Dispatch delivered Tag
     * @param documentNumber Document number
     * @param dateOfBirth    Date of birth (YYMMDD)
     * @param dateOfExpiry   Date of expiry (YYMMDD)
     * @param listener       Read result callback
     */
    public void readPassportStart(Tag tag, String documentNumber, String dateOfBirth,
                                  String dateOfExpiry, CLPassportReadCardListener listener)
    {
        CLLogUtils.d(CLLogConstant.TAG_PASSPORT, "readPassportStart(Tag, info)",
                "docNoLen=", documentNumber == null ? 0 : documentNumber.length(),
                "dobLen=", dateOfBirth == null ? 0 : dateOfBirth.length(),
                "doeLen=", dateOfExpiry == null ? 0 : dateOfExpiry.length());
        getOriginal().readPassportStart(tag, documentNumber, dateOfBirth, dateOfExpiry,
                new CLPassportListenerAdapter(listener));
    }

    // ======================== MRZ upload mode ========================

    /**
     * Read passport data from a Foreground Dispatch Intent (MRZ upload mode)
     *
     * @param intent   Foreground Dispatch delivered Intent
     * @param mrz      Full MRZ string
     * @param listener Read result callback
     */
    public void readPassportStart(Intent intent, String mrz, CLPassportReadCardListener listener)
    {
        // Only the MRZ length reaches the log, and a null MRZ logs 0.
        CLLogUtils.d(CLLogConstant.TAG_PASSPORT, "readPassportStart(Intent, mrz)", "mrzLen=", mrz == null ? 0 : mrz.length());
        getOriginal().readPassportStart(intent, mrz,
                new CLPassportListenerAdapter(listener));
    }

    /**
     * Read passport data from a Tag (MRZ upload mode)
     *
     * @param tag      Foreground Dispatch delivered Tag
     * @param mrz      Full MRZ string
     * @param listener Read result callback
     */
    public void readPassportStart(Tag tag, String mrz, CLPassportReadCardListener listener)
    {
        CLLogUtils.d(CLLogConstant.TAG_PASSPORT, "readPassportStart(Tag, mrz)", "mrzLen=", mrz == null ? 0 : mrz.length());
        // Uses the same adapter wrapping as the Intent form. The caller supplies a Tag already
        // extracted, for instance with CLNfcHelper.getTagFromIntent.
        getOriginal().readPassportStart(tag, mrz,
                new CLPassportListenerAdapter(listener));
    }
}
