/*
 * Stand-in for the OCR camera library's scan types (cn.mtjsoft.ocr_android.enums.ScanTypeEnum).
 */
package cn.mtjsoft.ocr_android.enums;

public enum ScanTypeEnum {
    PASSPORT_ALL
}
