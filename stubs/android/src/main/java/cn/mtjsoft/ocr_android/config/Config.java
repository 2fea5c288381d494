/*
 * Stand-in for the OCR camera library's scan settings (cn.mtjsoft.ocr_android.config.Config).
 */
package cn.mtjsoft.ocr_android.config;

import cn.mtjsoft.ocr_android.enums.ScanTypeEnum;
import cn.mtjsoft.ocr_android.interfaces.ScanResultListener;

public class Config {
    public final boolean debug;
    public final ScanTypeEnum scanType;
    public final int cameraId;
    public final int displayOrientation;
    public final boolean showResult;
    public final ScanResultListener listener;

    public Config(boolean debug, ScanTypeEnum scanType, int cameraId, int displayOrientation,
                  boolean showResult, ScanResultListener listener) {
        this.debug = debug;
        this.scanType = scanType;
        this.cameraId = cameraId;
        this.displayOrientation = displayOrientation;
        this.showResult = showResult;
        this.listener = listener;
    }
}
