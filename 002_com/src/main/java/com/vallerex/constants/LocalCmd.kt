/*
 * Holds the fixed byte sequences exchanged with a USB card reader: outgoing command codes, the
 * expected reply prefixes, frame headers and footers, and two parallel tables that drive a
 * sequential read. Every entry is a shared ByteArray held by the singleton, so callers must copy
 * rather than modify these arrays, or every later user sees the change. Several reply constants
 * have identical contents, so comparing against one also matches the others.
 */
package com.vallerex.constants

/**
 * @ClassName: LocalCmd
 * @Description: USB设备命令集合
 */
object LocalCmd {
    val Cmd_RESET_SAM = byteArrayOf(
        0xBB.toByte(),
        0xFF.toByte(),
        0xAA.toByte(),
        0xAA.toByte(),
        0xAA.toByte(),
        0x96.toByte(),
        0x69,//105
        0x00.toByte(),
        0x03.toByte(),
        0x10.toByte(),
        0xFF.toByte(),
        0xEC.toByte()
    )
    //卡复位
    val Cmd_RESET = byteArrayOf(
        0x66.toByte()
    )
    val startArray = byteArrayOf(
        0x01.toByte(),
        0x02.toByte(),
        0x03.toByte()
    )
    val CMD_Test = byteArrayOf(
        0x00.toByte(),
        0x00.toByte(),
        0x01.toByte(),
        0x02.toByte()
    )
    //语音
    val Cmd_voice = byteArrayOf(
        0x65.toByte(),
        0x32.toByte()
    )
    /**
     * Each single-byte command here has a matching reply constant further down whose first byte
     * repeats the command code and whose second byte is 0x00, for example 0x0D and Cmd_ic_OK.
     */
    val Cmd_ic = byteArrayOf(0x0D.toByte())
    val Cmd_Uid = byteArrayOf(0x0C.toByte())
    val socialCardId = byteArrayOf(0x14.toByte())
    val greenCityPass = byteArrayOf(0x15.toByte())
    //读卡号
    val m1CardNo = byteArrayOf(0x02.toByte())

    //自动寻卡 开启 1 关闭 0
    val CMD_OpenAutoScan = byteArrayOf(0x01.toByte(), 0x01.toByte())
    /**
     * Holds the same bytes as CMD_AutoScan_OK, and CMD_OpenAutoScan holds the same bytes as
     * CMD_AutoScan_SB_OK, so a reply that merely echoes the command matches those constants too.
     */
    val CMD_CloseAutoScan = byteArrayOf(0x01.toByte(), 0x00.toByte())
    //开启0 关闭 1
    val CMD_MOVEN_CARD = byteArrayOf(0x0F.toByte(), 0x00.toByte())
    val CMD_Close_MOVEN_CARD = byteArrayOf(0x0F.toByte(), 0x01.toByte())
    /**
     * Holds the same two zero bytes as Cmd_READ_FAILE and CMD_AutoScan_FAILE; contentEquals cannot
     * tell these three apart.
     */
    val Cmd_FindDN_FAILE = byteArrayOf(0x00.toByte(), 0x00.toByte())
    val Cmd_FindDN = byteArrayOf(0x06.toByte())
    val CMD_InternalAuthentic = byteArrayOf(0x07.toByte())
    val CMD_ExternalAuthentic = byteArrayOf(0x08.toByte())
    val CMD_Sector11 = byteArrayOf(0x0B.toByte(), 0x11.toByte(), 0x00.toByte(), 0xD6.toByte())
    val CMD_Sector12 = byteArrayOf(0x0B.toByte(), 0x12.toByte(), 0x01.toByte(), 0x00.toByte())
    val CMD_Sector13 = byteArrayOf(0x0B.toByte(), 0x13.toByte(), 0x04.toByte(), 0x00.toByte())
    val CMD_Sector21 = byteArrayOf(0x0B.toByte(), 0x21.toByte(), 0x04.toByte(), 0x00.toByte())

    //返回ic卡
    val Cmd_ic_OK = byteArrayOf(0x0D.toByte(), 0x00.toByte())

    //返回uid
    val Cmd_Uid_OK = byteArrayOf(0x0C.toByte(), 0x00.toByte())

    /**
     * Same 0x00 status byte as Cmd_Uid_OK but led by 0xFE instead of the command code 0x0C.
     */
    val Cmd_UidFE_OK = byteArrayOf(0xFE.toByte(), 0x00.toByte())

    //读卡失败
    val Cmd_READ_FAILE = byteArrayOf(0x00.toByte(), 0x00.toByte())

    //返回读卡器自动寻卡 成功
    val CMD_AutoScan_OK = byteArrayOf(0x01.toByte(), 0x00.toByte())

    //返回读卡器自动寻卡 失败
    val CMD_AutoScan_FAILE = byteArrayOf(0x00.toByte(), 0x00.toByte())

    //返回读卡器自动寻卡 到ID卡
    val CMD_AutoScan_ID_OK = byteArrayOf(0x01.toByte(), 0x10.toByte())

    //返回读卡器自动寻卡 到社保卡
    val CMD_AutoScan_SB_OK = byteArrayOf(0x01.toByte(), 0x01.toByte())

    val Cmd_FindDN_OK = byteArrayOf(0x06.toByte(), 0x00.toByte())

    //返回内部认证
    val CMD_InternalAuthentic_OK = byteArrayOf(0x07.toByte(), 0x00.toByte())
    val CMD_ExternalAuthentic_OK = byteArrayOf(0x08.toByte(), 0x00.toByte())

    //返回21错误
    val CMD_21ERROR = byteArrayOf(0x45.toByte(), 0x52.toByte())

    //社保卡号
    val CMD_SB_NUMBER = byteArrayOf(0x14.toByte())

    //版本号
    val CMD_FirmwareVersion = byteArrayOf(0x64.toByte())

    //序列号
    val CMD_ReadSerialNumber = byteArrayOf(0x30.toByte())
    /**
     * Shares the 0x30 code with CMD_ReadSerialNumber, adding the 0x00 status byte like the other
     * reply constants.
     */
    val CMD_CheckSerialNumber = byteArrayOf(0x30.toByte(), 0x00.toByte())
    val CMD_WriteSerialNumber = byteArrayOf(0x99.toByte())
    /**
     * Differs from CMD_DnHeader_ZhiWen only in the third byte, 0x01 versus 0x02.
     */
    val CMD_DnHeader = byteArrayOf(
        0xBB.toByte(),
        0xAA.toByte(),
        0x01.toByte(),
        0xAA.toByte(),
        0xBB.toByte(),
        0xFF.toByte(),
        0xFF.toByte()
    )
    val CMD_DnHeader_ZhiWen = byteArrayOf(
        0xBB.toByte(),
        0xAA.toByte(),
        0x02.toByte(),
        0xAA.toByte(),
        0xBB.toByte(),
        0xFF.toByte(),
        0xFF.toByte()
    )
    val CMD_DnFooter = byteArrayOf(
        0x90.toByte(),
        0x00.toByte(),
        0x00.toByte()
    )
    val CMD_Header1 = byteArrayOf(
        0xBB.toByte(),
        0xA2.toByte()
    )
    val CMD_Header2 = byteArrayOf(
        0xBB.toByte(),
        0xB2.toByte()
    )
    val CMD_Header3 = byteArrayOf(
        0xBB.toByte(),
        0xA3.toByte()
    )
    /**
     * The second byte of each of these headers matches the second byte of the same-named
     * CMD_Sector command, for example 0x11 in both CMD_Header11 and CMD_Sector11.
     */
    val CMD_Header11 = byteArrayOf(
        0xBB.toByte(),
        0x11.toByte()
    )
    val CMD_Header12 = byteArrayOf(
        0xBB.toByte(),
        0x12.toByte()
    )

    val CMD_Header13 = byteArrayOf(
        0xBB.toByte(),
        0x13.toByte()
    )

    val CMD_Header21 = byteArrayOf(
        0xBB.toByte(),
        0x21.toByte()
    )

    val CMD_HeaderBB = byteArrayOf(
        0xBB.toByte(),
        0xBB.toByte()
    )

    /**
     * Same contents as CMD_DnFooter; CMD_Footer2 is this footer followed by two 0xFF bytes.
     */
    val CMD_Footer = byteArrayOf(
        0x90.toByte(),
        0x00.toByte(),
        0x00.toByte()
    )
    val CMD_Footer2 = byteArrayOf(
        0x90.toByte(),
        0x00.toByte(),
        0x00.toByte(),
        0xFF.toByte(),
        0xFF.toByte()
    )
    /**
     * Indexed in step with CMD_READ_LENGTH: entry i is sent and a reply of CMD_READ_LENGTH[i]
     * bytes goes with it, so both arrays must keep seven entries in the same order.
     */
    val CMD_USB_READ = arrayOf(
        Cmd_FindDN,
        CMD_InternalAuthentic,
        CMD_ExternalAuthentic,
        CMD_Sector11,
        CMD_Sector12,
        CMD_Sector13,
        CMD_Sector21
    )
    /**
     * For the sector commands, the last two bytes read big-endian equal the length here: 0x00,0xD6
     * gives 214, 0x01,0x00 gives 256, and 0x04,0x00 gives 1024.
     */
    val CMD_READ_LENGTH = arrayOf(
        34,
        18,
        2,
        214,
        256,
        1024,
        1024
    )
}
