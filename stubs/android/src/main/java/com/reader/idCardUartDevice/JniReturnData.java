/*
 * Stand-in for the L550 ID-card UART library's result (com.reader.idCardUartDevice.JniReturnData):
 * the exchange result and the reply as hex.
 */
package com.reader.idCardUartDevice;

public class JniReturnData {
    public int result;
    public String iDCardData = "";

    public int getResult() {
        return result;
    }

    public String getIDCardData() {
        return iDCardData;
    }
}
