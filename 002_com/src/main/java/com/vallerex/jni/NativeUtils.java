/*
 * Declares static native entry points that loaded native libraries implement. The static block
 * runs on the first use of the class, so any call loads the libraries first, and a missing library
 * makes that first use fail.
 */
package com.vallerex.jni;

import android.content.Context;
import android.os.Build;

public class NativeUtils {

    public native static void init(Context context);

    public static native byte[] EncodeTea(byte[] byData);

    public static native byte[] DecodeTea(byte[] byDataE);

    public static native int wltToBmp(byte[] Wlt, byte[] bmpdata);


    public static native int loadDexFile(byte[] dexData, long length);

    public static native byte[] doencryptSelf(boolean dp, byte[] data);

    public static native byte[] doencryptLocal(boolean dp, byte[] data);

    public native static byte[] doencrypt(boolean dp, byte[] data, byte[] change, byte[] encrypt);

    public native static boolean buildEncodeKey(String key);

    public native static void setKey(String rb, String policy);

    public native static boolean isKey();

    public native static void setAppid(String appid);

    public native static String getAppid();

    public native static void setAppKey(String appKey);

    public native static String getAppKey();

    public native static String sign(String data, String timestamp);

    public native static void buildUserKeyType(String type, String number);

    public native static boolean isAvailable(String type);

    public native static boolean uploadCallBack(String address, String type, String message, String body);

    static {
        // On API level 17 and below, "wlt2bmp" is also loaded, before the two libraries that every
        // version loads.
        if (Build.VERSION.SDK_INT <= 17) {
            System.loadLibrary("wlt2bmp");
        }
        // Both libraries load on every API level, in this order.
        System.loadLibrary("wlt2bmps");
        System.loadLibrary("zrgkCpp");
    }
}
