/*
 * Wraps the device NFC adapter for one activity and offers two modes. The constructor fetches the
 * adapter and builds the pending intent, intent filters and tech list that onResume(Activity)
 * hands to foreground dispatch. onResume(Activity, ReaderCallback) enables reader mode instead,
 * which delivers tags to the callback. onPause turns both off, so it belongs in the activity's
 * onPause whichever mode was used. With no NFC hardware, or after the no-argument constructor, the
 * adapter stays null and every call does nothing.
 */
package com.vallerex.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class NfcUtils {

    public NfcAdapter mNfcAdapter;
    public IntentFilter[] mIntentFilter = null;
    public PendingIntent mPendingIntent = null;
    public String[][] mTechList = null;

    public NfcUtils(Context context, Class< ? > strClass) {        //初始化方法中，传入当前Context和Activity类
        mNfcAdapter = nfcCheck(context);
        nfcInit(context,strClass);
         }
    public NfcUtils() {
    }

    /**
     * Passes through whatever getDefaultAdapter returns, which is null on devices without NFC.
     */
    private NfcAdapter nfcCheck(Context context) {
        NfcAdapter mNfcAdapter = null;
        mNfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if (mNfcAdapter == null) {
            return null;
        } else {
            return mNfcAdapter;
        }
    }

    /**
     * 初始化NFC，包括几种不同的Tech
     */
    public void nfcInit(Context context,Class< ? > strClass) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)  {
            // Android 12 and later require an explicit mutability flag. SINGLE_TOP delivers a tag
            // intent to the running activity's onNewIntent instead of starting a new instance.
            mPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, strClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_MUTABLE);
        }else{
            mPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, strClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),0);
        }
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        IntentFilter ndef2 = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);

        // The wildcard type lets the NDEF filter match any payload; a rejected type throws
        // MalformedMimeTypeException, which is ignored.
        try {
            // 设置所有 MIME_TYPE
            ndef.addDataType("*/*");
        } catch (Exception e) {
        }
        // Each inner tech array built next holds one technology, and the arrays are alternatives,
        // so a tag exposing any of the seven matches.
        mIntentFilter = new IntentFilter[] { ndef, ndef2 };
        // 创建一个mTechList，用来接受不同的TECH类型
        mTechList = new String[][] { new String[] { NfcA.class.getName() },
                new String[] { NfcB.class.getName() }, new String[] { IsoDep.class.getName() },
                        new String[] { MifareClassic.class.getName() },new String[] { MifareUltralight.class.getName() },
                new String[] { Ndef.class.getName() },
                        new String[] { NdefFormatable.class.getName() }, };
    }
    /**
     * 设置前台调度系统,如不需要读取NFC标签，则此处可免去
     */
    public void onResume(Activity activity){
        if (mNfcAdapter != null){
            mNfcAdapter.enableForegroundDispatch(activity, mPendingIntent,
                    mIntentFilter, mTechList);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void onResume(Activity activity, NfcAdapter.ReaderCallback callback) {
        if (mNfcAdapter != null){
              // Covers NFC-A, B, F and V tags and skips the NDEF check, so the callback receives
              // the tag without NDEF probing; no extras are passed.
              mNfcAdapter.enableReaderMode(activity, callback, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
        }
    }

    /**
     *     关闭前台调度系统，在onPause()里关闭调度器，恢复之前的默认调度方式，意图优先级由高到低是：ACTIVITY->DISPATCH->FOREGROUND DISPATCH。
     */
    public void onPause(Activity activity) {
        if(mNfcAdapter!= null){
            mNfcAdapter.disableForegroundDispatch(activity);
            // Both modes are turned off because either onResume variant may have enabled one;
            // reader mode exists only from API 19.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mNfcAdapter.disableReaderMode(activity);
            }
        }
    }
}
