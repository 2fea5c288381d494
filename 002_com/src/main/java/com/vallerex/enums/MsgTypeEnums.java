/*
 * Lists message types, each pairing a numeric code from 2101 to 2111 with a type name that matches
 * the constant's own name.
 */
package com.vallerex.enums;

public enum MsgTypeEnums {

    startTalvadex(2101, "startTalvadex"),
    startPBOC(2102, "startPBOC"),
    apduResponse(2103, "apduResponse"),
    sendApdu(2104, "sendApdu"),
    resultOk(2105, "resultOk"),
    resultFail(2106, "resultFail"),
    talvaDexKeySeed(2107, "talvaDexKeySeed"),
    startTalvaDexImage(2108, "startTalvaDexImage"),
    startTalvadexDG(2109, "startTalvadexDG"),
    startTalvaDexImage2(2110, "startEPassportImage2"),
    apduResponseMulti(2111, "apduResponseMulti")
    ;


    /**
     * These fields are public and have setters. Enum constants are single shared instances, so
     * changing code or typeName through a setter changes it for every user in the process.
     */
    public int code;
    public String typeName;

    MsgTypeEnums(int code, String typeName) {
        this.code = code;
        this.typeName = typeName;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
