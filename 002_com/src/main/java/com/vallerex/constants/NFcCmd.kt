/*
 * Holds the fixed byte commands sent to a card reader and card, and the reply patterns they are
 * compared with. Most entries after the reader setup bytes are ISO 7816 APDUs laid out as CLA INS
 * P1 P2 then length. In these, 0xA4 selects a file and 0xB0 reads binary data at the offset given
 * in P1 P2. The per-file read sequences are grouped in CMD_READ_DATA so a caller can walk each
 * group in order. All arrays are shared mutable objects, so any byte change must be made on a
 * copy.
 */
package com.vallerex.constants

/**
 * Хранилище APDU и байтовых команд для чтения DN и данных карты.
 */
object NFcCmd {

    // INIT
    val Cmd_INIT1 = byteArrayOf(0x05, 0x00, 0x00)
    val CMD_INIT2 = byteArrayOf(0x1D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x01, 0x08)

    // Auto-scan off
    val CMD_CloseAutoScan = byteArrayOf(0x01, 0x00)

    // Find DN header
    val Cmd_FindDN = byteArrayOf(0x06)
    val CMD_DnHeader = byteArrayOf(
        0xBB.toByte(), 0xAA.toByte(), 0x01.toByte(), 0xAA.toByte(),
        0xBB.toByte(), 0xFF.toByte(), 0xFF.toByte()
    )

    // Internal authentic header
    val CMD_InternalAuthenticNetHeader = byteArrayOf(0xBB.toByte(), 0xB2.toByte())

    // Headers
    val CMD_Header3 = byteArrayOf(0xBB.toByte(), 0xA3.toByte())
    val CMD_Header11 = byteArrayOf(0xBB.toByte(), 0x11.toByte())
    val CMD_Header12 = byteArrayOf(0xBB.toByte(), 0x12.toByte())
    val CMD_Header13 = byteArrayOf(0xBB.toByte(), 0x13.toByte())
    val CMD_Header21 = byteArrayOf(0xBB.toByte(), 0x21.toByte())

    // Footers
    val CMD_Footer = byteArrayOf(0x90.toByte(), 0x00, 0x00)
    val CMD_Footer2 = byteArrayOf(0x90.toByte(), 0x00, 0x00, 0xFF.toByte(), 0xFF.toByte())
    val CMD_Footer3 = byteArrayOf(0x6D, 0x00, 0x00)

    // UUID read
    val CMD_READ_UUID = byteArrayOf(0x00, 0x36, 0x00, 0x00, 0x08)

    // Read DN
    val CMD_SectorDN = byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x00, 0x02, 0x60, 0x02)
    /**
     * Reads 0x20 = 32 bytes from offset 0 of the file chosen by CMD_SectorDN, so that select must
     * be sent first.
     */
    val CMD_READ_DN = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x00, 0x00, 0x20)

    // Internal auth command
    val CMD_InternalAuthentic = byteArrayOf(0x00, 0x84.toByte(), 0x00, 0x00, 0x08)

    // Sector-based data reads
    val CMD_Sector11 = byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x00, 0x02, 0x60, 0x11)
    /**
     * One read of 0xD6 = 214 bytes from offset 0.
     */
    val CMD_Read11 = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x00, 0x00, 0xD6.toByte())

    val CMD_Sector12 = byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x00, 0x02, 0x60, 0x12)
    val CMD_FirstRead12 = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x00, 0x00, 0xA0.toByte())
    /**
     * Continues at offset 0xA0 = 160 for 0x60 = 96 bytes, so the two reads together cover bytes 0
     * through 255.
     */
    val CMD_SecondRead12 = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x00, 0xA0.toByte(), 0x60)

    val CMD_Sector13 = byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x00, 0x02, 0x60, 0x13)
    val CMD_Sector21 = byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x00, 0x02, 0x60, 0x21)

    // Five reads for sector 13 and 21
    val CMD_OneRead = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x00, 0x00, 0xD2.toByte())
    val CMD_TwoRead = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x00, 0xD2.toByte(), 0xD2.toByte())
    val CMD_ThreeRead = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x01, 0xA4.toByte(), 0xD2.toByte())
    val CMD_FourRead = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x02, 0x76, 0xD2.toByte())
    val CMD_FiveRead = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x03, 0x48, 0xB8.toByte())

    // Command group for sector 11
    val CMD_READ_DATA11 = arrayOf(CMD_Sector11, CMD_Read11)

    // Command group for sector 12
    val CMD_READ_DATA12 = arrayOf(CMD_Sector12, CMD_FirstRead12, CMD_SecondRead12)
    val CMD_READ_DATA13 = arrayOf(
        CMD_Sector13, CMD_OneRead, CMD_TwoRead, CMD_ThreeRead, CMD_FourRead, CMD_FiveRead
    )
    val CMD_READ_DATA21 = arrayOf(
        CMD_Sector21, CMD_OneRead, CMD_TwoRead, CMD_ThreeRead, CMD_FourRead, CMD_FiveRead
    )

    // Sector commands groups
    val CMD_READ_DATA = arrayOf(CMD_READ_DATA11, CMD_READ_DATA12, CMD_READ_DATA13, CMD_READ_DATA21)

    // Status codes
    val Cmd_FindDN_OK = byteArrayOf(0x06, 0x00)
    val CMD_InternalAuthentic_OK = byteArrayOf(0x07, 0x00)
    val CMD_ExternalAuthentic_OK = byteArrayOf(0x08, 0x00)
    val CMD_21ERROR = byteArrayOf(0x45, 0x52)  // "ER"

    // Reading firmware / serial
    val CMD_FirmwareVersion = byteArrayOf(0x64)
    val CMD_ReadSerialNumber = byteArrayOf(0x30)
    val CMD_CheckSerialNumber = byteArrayOf(0x30, 0x00)

    // Misc functional commands
    val CMD_1 = byteArrayOf(0x26)
    val CMD_2 = byteArrayOf(0x5D, 0x20)
    val CMD_3 = byteArrayOf(0x5F, 0x20)
    val CMD_4 = byteArrayOf(0x61, 0x20)
    val CMD_5 = byteArrayOf(0x5D, 0x70)

    /**
     * Selects file 3F00, the ISO 7816 master file.
     */
    val CMD_6 = byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x00, 0x02, 0x3F, 0x00)
    /**
     * A P1 with its top bit set names a short file identifier in its low five bits, here 5. A
     * length of 0 asks for up to 256 bytes; CMD_10 does the same for identifier 6.
     */
    val CMD_7 = byteArrayOf(0x00, 0xB0.toByte(), 0x85.toByte(), 0x00, 0x00)

    val CMD_10 = byteArrayOf(0x00, 0xB0.toByte(), 0x86.toByte(), 0x00, 0x00)
    /**
     * SELECT by name (P1 0x04), where Lc 0x0F announces the 15 name bytes that follow.
     */
    val CMD_16 = byteArrayOf(
        0x00, 0xA4.toByte(), 0x04, 0x00, 0x0F, 0x73, 0x78, 0x31, 0x2E, 0x73, 0x68, 0x2E, 0xC9.toByte(),
        0xE7.toByte(), 0xBB.toByte(), 0xE1.toByte(), 0xB1.toByte(), 0xA3.toByte(), 0xD5.toByte(), 0xCF.toByte()
    )

    val CMD_11 = byteArrayOf(0x00, 0xB0.toByte(), 0x55, 0x00, 0x1E)
    val CMD_15 = byteArrayOf(0x00, 0xB0.toByte(), 0x5F.toByte(), 0x00, 0x0E)

    val CMD_8 = byteArrayOf(0x30, 0x00)

    val CMD_9 = byteArrayOf(0x5A)

    // Select header
    val CMD_21 = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00)
}
