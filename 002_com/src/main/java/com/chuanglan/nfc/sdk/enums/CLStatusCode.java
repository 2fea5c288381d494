/*
 * Wraps every listed library StatusCode constant in a same-named constant, so callers receive
 * SDK-prefixed status values. The numeric code and message are never stored here; they are always
 * read from the wrapped constant. The values cover initialisation progress, USB, serial and local
 * errors, NFC and M1 card steps, and detected card kinds. toOriginal and fromOriginal move values
 * between the two enums.
 */
package com.chuanglan.nfc.sdk.enums;

import com.vallerex.enums.StatusCode;

/**
 * SDK 状态码枚举
 */
public enum CLStatusCode {
    // ---------------------- 读卡成功 / 初始化 ----------------------
    READCARD_SUCCESS(StatusCode.READCARD_SUCCESS),
    ININ_ING(StatusCode.ININ_ING),
    ININ_OK(StatusCode.ININ_OK),
    ININ_FAILE(StatusCode.ININ_FAILE),

    // ---------------------- USB 错误 ----------------------
    USB_NODEVICE_CODE(StatusCode.USB_NODEVICE_CODE),
    USB_NOREADCARD_CODE(StatusCode.USB_NOREADCARD_CODE),
    USB_SYSYTEMREEOE_CODE(StatusCode.USB_SYSYTEMREEOE_CODE),
    USB_NOINTERFACE_CODE(StatusCode.USB_NOINTERFACE_CODE),
    USB_NOCHANNLE_CODE(StatusCode.USB_NOCHANNLE_CODE),
    USB_NOSERVICE_CODE(StatusCode.USB_NOSERVICE_CODE),
    SOCKET_SYS_CODE(StatusCode.SOCKET_SYS_CODE),

    // ---------------------- 本地错误 ----------------------
    LOCAL_DATA_ERROR(StatusCode.LOCAL_DATA_ERROR),
    UNKONW_ERROR(StatusCode.UNKONW_ERROR),

    // ---------------------- NFC / 读卡状态 ----------------------
    READCARD_START(StatusCode.READCARD_START),
    READCARD_FAILE(StatusCode.READCARD_FAILE),
    READCARD_READING(StatusCode.READCARD_READING),
    FIND_CARD_START(StatusCode.FIND_CARD_START),
    FIND_CARD_FAIL(StatusCode.FIND_CARD_FAIL),
    FIND_CARD_SUCCESS(StatusCode.FIND_CARD_SUCCESS),
    CHECK_FP_START(StatusCode.CHECK_FP_START),
    M1_PSW_FAIL(StatusCode.M1_PSW_FAIL),
    M1_WRITE_START(StatusCode.M1_WRITE_START),
    M1_WRITE_SUCCESS(StatusCode.M1_WRITE_SUCCESS),
    M1_WRITE_FAIL(StatusCode.M1_WRITE_FAIL),
    M1_READ_START(StatusCode.M1_READ_START),
    M1_READ_SUCCESS(StatusCode.M1_READ_SUCCESS),
    M1_READ_FAIL(StatusCode.M1_READ_FAIL),
    M1_UPPSW_START(StatusCode.M1_UPPSW_START),
    M1_UPPSW_SUCCESS(StatusCode.M1_UPPSW_SUCCESS),
    M1_UPPSW_FAIL(StatusCode.M1_UPPSW_FAIL),
    M1_ERROR(StatusCode.M1_ERROR),
    READ_UID_FAILE(StatusCode.READ_UID_FAILE),

    // ---------------------- 串口错误 ----------------------
    SERIALPORT_NOINTERFACE_CODE(StatusCode.SERIALPORT_NOINTERFACE_CODE),
    SERIALPORT_DATA_ERROR(StatusCode.SERIALPORT_DATA_ERROR),

    // ---------------------- 卡类型 ----------------------
    CARD_IC(StatusCode.CARD_IC),
    CARD_M1(StatusCode.CARD_M1),
    CARD_LCT_STUDENT(StatusCode.CARD_LCT_STUDENT),
    CARD_LCT_NORMAL(StatusCode.CARD_LCT_NORMAL),
    CARD_LCT_OLD(StatusCode.CARD_LCT_OLD),
    CARD_SB(StatusCode.CARD_SB),
    CARD_BANK(StatusCode.CARD_BANK),
    CARD_CMCC_SIM(StatusCode.CARD_CMCC_SIM),
    CARD_CUCC_SIM(StatusCode.CARD_CUCC_SIM),
    CARD_CTCC_SIM(StatusCode.CARD_CTCC_SIM),
    CARD_IDCARD(StatusCode.CARD_IDCARD),
    CARD_IDCARD_FOREIGN(StatusCode.CARD_IDCARD_FOREIGN),
    CARD_IDCARD_GAT(StatusCode.CARD_IDCARD_GAT),
    /**
     * To add a wrapper, append a constant that names its library counterpart; until one exists,
     * fromOriginal returns null for that code.
     */
    CARD_IDCARD_FOREIGN_OLD(StatusCode.CARD_IDCARD_FOREIGN_OLD);

    /**
     * Set once from a library enum constant, so it is never null, and getCode and getMsg always
     * have a value to delegate to.
     */
    private final StatusCode original;

    CLStatusCode(StatusCode original) {
        this.original = original;
    }

    public StatusCode toOriginal() { return original; }

    /**
     * Walks values() and compares by reference, which works because enum constants are singletons.
     * The first wrapper whose original matches wins. Null comes back for null input or an unmapped
     * code, so callers must null-check before calling getCode.
     */
    public static CLStatusCode fromOriginal(StatusCode code) {
        if (code == null) return null;
        for (CLStatusCode sc : values()) {
            if (sc.original == code) return sc;
        }
        return null;
    }

    /**
     * Delegates on every call, so the code read here always equals the one the wrapped constant
     * reports.
     */
    public int getCode() { return original.getCode(); }
    public String getMsg() { return original.getMsg(); }
}
