/*
 * Maps Bluetooth device models to numeric codes and display names; code 0 marks unsupported
 * devices.
 */
package com.vallerex.enums

enum class BleDeviceType(val codeType: Int, val codeTypeName: String) {
    BLE_UNKNOWN(0, "未知不支持的蓝牙设备"),
    DK309(1, "DK309"),
    CSHT_BLE_01(2, "CSHT_BLE_01"),
    CSHT_BLE_02(3, "CSHT_BLE_02"),
    ZG_BJ_BLE_01(4, "星河背夹设备01"),
    FX_YL_BLE_01(5, "晨光健康设备01")
}
