/*
 * Stand-in for the OCR camera library (cn.mtjsoft.ocr_android.ScanningManager): there is no camera here,
 * so opening the scanner reports a failure to the listener.
 */
package cn.mtjsoft.ocr_android;

import android.content.Context;
import cn.mtjsoft.ocr_android.config.Config;

public class ScanningManager {
    private static final ScanningManager INSTANCE = new ScanningManager();

    public static ScanningManager getInstance() {
        return INSTANCE;
    }

    public void openCamera1Activity(Context context, Config config) {
        if (config.listener != null) {
            config.listener.onFailureListener("no camera");
        }
    }
}
