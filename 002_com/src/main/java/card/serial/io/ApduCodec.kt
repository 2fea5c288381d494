package card.serial.io

import com.vallerex.bean.FingerPrintData
import com.vallerex.bean.IdCardData
import com.vallerex.enums.StatusCode
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.ImageUtil
import android.os.SystemClock

/**
 * Frames of the ID card SAM modules (the GA 467 layout the readers check):
 * `AA AA AA 96 69 | len (2, big-endian) | body | XOR`, where len counts the body and the XOR byte,
 * and the XOR covers the two length bytes and the body. A command body is CMD PARA [data]; a
 * reply body is SW1 SW2 SW3 [data], so byte 9 of a reply is its status (0x90 done, 0x9F card
 * found). Card data (read command 30 01 or, with fingerprints, 30 10) is text length, photo
 * length [, fingerprint length], then the 256-byte UCS-2 text, the 1024-byte photo and the
 * fingerprint templates.
 *
 * The module's own commands (SAM info A0 11, multi-card poll A0 30, card-type probe A0 31, the
 * fingerprint module's A0 1A and A0 1B, beep and move-card mode) and the two card APDUs of the
 * multi readers carry values the first commit does not give; they are set here, and the module
 * stand-ins answer them.
 */
object ApduCodec {
    private val HEADER = byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0x96.toByte(), 0x69)

    /** Frames a command body. */
    @JvmStatic
    fun encode(body: ByteArray): ByteArray {
        val len = encodeLength(body.size + 1)
        val frame = HEADER + len + body
        return frame + xorChecksum(len + body)
    }

    /** The module's SAM key command (12 FE + key), sent after the SAM code (12 FD + code). */
    fun buildSamKeyApdu(key: ByteArray): ByteArray = encode(byteArrayOf(0x12, 0xFE.toByte()) + key)

    val CMD_FIND_CARD = encode(byteArrayOf(0x20, 0x01))
    val CMD_SELECT_CARD = encode(byteArrayOf(0x20, 0x02))
    val readBlockCommand = encode(byteArrayOf(0x30, 0x01))
    val CMD_GET_SAM_INFO = encode(byteArrayOf(0xA0.toByte(), 0x11))
    val CMD_POLL_CARD = encode(byteArrayOf(0xA0.toByte(), 0x30))
    val INS_PROBE = encode(byteArrayOf(0xA0.toByte(), 0x31))

    /** Fingerprint module (SAM information 05 00 10): clears its fingerprint buffer. */
    val CMD_FINGER_CLEAN = encode(byteArrayOf(0xA0.toByte(), 0x1A))

    /** Fingerprint module: switches its fingerprint unit on (sent after [CMD_FINGER_CLEAN]). */
    val CMD_FINGER_ON = encode(byteArrayOf(0xA0.toByte(), 0x1B, 0x01))

    /** Beep: the voice command of the reader boards (LocalCmd.Cmd_voice) in a frame. */
    val CMD_BEEP = encode(byteArrayOf(0x65, 0x32))

    /**
     * Move-card mode on (0F 00) and off (0F 01), the reader boards' LocalCmd.CMD_MOVEN_CARD and
     * CMD_Close_MOVEN_CARD in a frame: while it is on, a card once read is read again only after
     * it has been taken away.
     */
    val CMD_MOVE_CARD_ON = encode(byteArrayOf(0x0F, 0x00))
    val CMD_MOVE_CARD_OFF = encode(byteArrayOf(0x0F, 0x01))

    /** Card APDU: select the ePassport application (ICAO 9303). */
    val CMD_GET_STATUS = BytesUtils.hexStringToBytes("00A4040C07A0000002471001")

    /** Card APDU: get challenge, answered with 90 00 once the SAM is authenticated to the card. */
    val CMD_CHECK_SAM_AUTH = BytesUtils.hexStringToBytes("0084000008")

    /** Two bytes, big-endian. */
    fun encodeLength(length: Int): ByteArray = intToBytes(length, 2)

    fun intToBytes(value: Int, size: Int): ByteArray = ByteArray(size) { (value shr (8 * (size - 1 - it))).toByte() }

    fun xorChecksum(bytes: ByteArray): Byte {
        var x = 0
        for (b in bytes) x = x xor b.toInt()
        return x.toByte()
    }

    /** Firmware check code: the byte sum of the file, four bytes little-endian. */
    fun checksum(bytes: ByteArray): ByteArray {
        var sum = 0L
        for (b in bytes) sum += b.toInt() and 0xFF
        return intToBytes(sum.toInt(), 4).reversedArray()
    }

    /** Starts with the frame header and holds the length bytes. */
    fun hasSamHeader(bytes: ByteArray?): Boolean =
        bytes != null && bytes.size > 7 && bytes.copyOfRange(0, 5).contentEquals(HEADER)

    /** A whole frame: header, exactly len bytes after the length, and a matching XOR. */
    @JvmStatic
    fun isValidFrame(frame: ByteArray?): Boolean {
        if (!hasSamHeader(frame)) return false
        val len = ((frame!![5].toInt() and 0xFF) shl 8) or (frame[6].toInt() and 0xFF)
        if (len < 1 || frame.size != len + 7) return false
        return xorChecksum(frame.copyOfRange(5, frame.size - 1)) == frame[frame.size - 1]
    }

    /**
     * The first complete frame at the start of [bytes]: (SW1 SW2 SW3, data), or null while it is
     * incomplete or its checksum fails.
     */
    fun parseFrame(bytes: ByteArray?): Pair<ByteArray, ByteArray>? {
        if (!hasSamHeader(bytes) || bytes!!.size < 11) return null
        val total = (((bytes[5].toInt() and 0xFF) shl 8) or (bytes[6].toInt() and 0xFF)) + 7
        if (bytes.size < total) return null
        val frame = bytes.copyOfRange(0, total)
        if (!isValidFrame(frame) || total < 11) return null
        return Pair(frame.copyOfRange(7, 10), frame.copyOfRange(10, total - 1))
    }

    /** (status 0x90, data) of a reply. */
    fun parseSamResponse(bytes: ByteArray?): Pair<Boolean, ByteArray>? =
        parseFrame(bytes)?.let { Pair(it.first[2] == 0x90.toByte(), it.second) }

    /** (status bytes as hex, data) of a reply. */
    fun parseApdu(bytes: ByteArray?): Pair<String, ByteArray>? =
        parseFrame(bytes)?.let { Pair(BytesUtils.bytesToHexString(it.first), it.second) }

    /** The data of a reply (the SAM information) as hex text. */
    fun decodeToString(reply: ByteArray): String = parseFrame(reply)?.let { BytesUtils.bytesToHexString(it.second) } ?: ""

    private val FINGERS = mapOf(
        11 to "右手拇指", 12 to "右手食指", 13 to "右手中指", 14 to "右手环指", 15 to "右手小指",
        16 to "左手拇指", 17 to "左手食指", 18 to "左手中指", 19 to "左手环指", 20 to "左手小指",
        97 to "右手不确定指位", 98 to "左手不确定指位", 99 to "其他不确定指位"
    )

    /** The finger position code as hex, or empty when it is not a valid code. */
    fun encodeFingerprint(fp: Byte): String = if (FINGERS.containsKey(fp.toInt())) BytesUtils.bytesToHexString(byteArrayOf(fp)) else ""

    /** Splits the card's fingerprint data into its 512-byte templates; byte 5 is the finger. */
    fun encodeFingerprint(data: ByteArray): MutableList<FingerPrintData> {
        val list = mutableListOf<FingerPrintData>()
        var i = 0
        while (i + 512 <= data.size) {
            val t = data.copyOfRange(i, i + 512)
            if (!BytesUtils.isByteArrayAllZero(t)) list.add(FingerPrintData(t[5], FINGERS[t[5].toInt()] ?: "", t))
            i += 512
        }
        return list
    }

    private val NATIONS = arrayOf(
        "汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜", "满", "侗", "瑶", "白",
        "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西",
        "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯",
        "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京",
        "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"
    )

    /**
     * The card read from a read reply (a whole frame, or its data alone): text, photo (with its
     * decoded portrait) and fingerprint. [startTime] is when the card was found; distime is the time from then.
     */
    @JvmStatic
    fun decodeIdCard(reply: ByteArray, startTime: Long): IdCardData? {
        return try {
            val data = if (hasSamHeader(reply)) reply.copyOfRange(10, reply.size - 1) else reply
            val textLen = ((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)
            val photoLen = ((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)
            val withFinger = data.size >= 6 + textLen + photoLen && data.size != 4 + textLen + photoLen
            val fpLen = if (withFinger) ((data[4].toInt() and 0xFF) shl 8) or (data[5].toInt() and 0xFF) else 0
            val start = if (withFinger) 6 else 4
            val text = data.copyOfRange(start, start + textLen)
            val card = IdCardData()
            card.image = data.copyOfRange(start + textLen, start + textLen + photoLen)
            if (card.image.isNotEmpty()) card.bitmap = ImageUtil.getBitmap(card.image)
            card.fingerPrint = data.copyOfRange(start + textLen + photoLen, start + textLen + photoLen + fpLen)
            fun s(from: Int, to: Int) = String(text, from, to - from, Charsets.UTF_16LE).trim()
            when (s(248, 250)) {
                "I" -> {
                    card.type = StatusCode.CARD_IDCARD_FOREIGN_OLD.code
                    card.nameEnglish = s(0, 120); card.sex = sex(s(120, 122)); card.id = s(122, 152)
                    card.nationlity = s(152, 158); card.nameChinese = s(158, 188); card.name = card.nameChinese
                    card.startDate = s(188, 204); card.endDate = s(204, 220); card.cardVersion = s(220, 224)
                    card.issue = s(224, 232); card.birthday = s(232, 248); card.cardType = "I"
                }
                "J" -> {
                    card.type = StatusCode.CARD_IDCARD_GAT.code
                    card.name = s(0, 30); card.sex = sex(s(30, 32)); card.birthday = s(36, 52)
                    card.address = s(52, 122); card.id = s(122, 158); card.issue = s(158, 188)
                    card.startDate = s(188, 204); card.endDate = s(204, 220); card.passCheckId = s(220, 238)
                    card.issuesNumber = s(238, 242); card.cardType = "J"
                }
                else -> {
                    card.type = StatusCode.CARD_IDCARD.code
                    card.name = s(0, 30); card.sex = sex(s(30, 32))
                    card.nation = s(32, 36).toIntOrNull()?.let { NATIONS.getOrNull(it - 1) } ?: s(32, 36)
                    card.birthday = s(36, 52); card.address = s(52, 122); card.id = s(122, 158)
                    card.issue = s(158, 188); card.startDate = s(188, 204); card.endDate = s(204, 220)
                }
            }
            card.distime = SystemClock.elapsedRealtime() - startTime
            if (card.id.isEmpty()) null else card
        } catch (e: Exception) {
            null
        }
    }

    private fun sex(code: String) = when (code) {
        "1" -> "男"
        "2" -> "女"
        else -> code
    }
}
