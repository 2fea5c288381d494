/*
 * Stand-in for the OCR camera library's result callback (cn.mtjsoft.ocr_android.interfaces.ScanResultListener).
 */
package cn.mtjsoft.ocr_android.interfaces;

import android.graphics.Bitmap;

public interface ScanResultListener {
    void onFailureListener(String error);

    void onSuccessListener(String json, Bitmap bitmap);
}
