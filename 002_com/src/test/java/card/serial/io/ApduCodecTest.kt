package card.serial.io

import android.nfc.tech.IsoDep
import com.vallerex.local.nfc.bank.PBOCUtil
import com.vallerex.utils.BytesUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowIsoDep
import java.util.LinkedList

@RunWith(RobolectricTestRunner::class)
class ApduCodecTest {
    private fun hex(s: String) = BytesUtils.hexStringToBytes(s)

    @Test
    fun samFrameRoundTripsAndBadChecksumIsRefused() {
        val command = ApduCodec.encode(byteArrayOf(0x20, 0x01))
        assertEquals("AAAAAA96690003200122", BytesUtils.bytesToHexString(command))
        assertTrue(ApduCodec.isValidFrame(command))

        val reply = ApduCodec.encode(hex("0000900102030405"))
        val parsed = ApduCodec.parseSamResponse(reply)!!
        assertTrue(parsed.first)
        assertEquals("0102030405", BytesUtils.bytesToHexString(parsed.second))

        val broken = reply.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertFalse(ApduCodec.isValidFrame(broken))
        assertNull(ApduCodec.parseFrame(broken))
        assertNull(ApduCodec.parseFrame(reply.copyOf(reply.size - 1)))
    }

    @Test
    fun idCardTextAndFingerprintAreDecoded() {
        fun field(text: String, bytes: Int) = text.padEnd(bytes / 2).toByteArray(Charsets.UTF_16LE)
        val text = field("张三", 30) + field("1", 2) + field("01", 4) + field("19900101", 16) +
            field("北京市东城区", 70) + field("110101199001011234", 36) + field("东城分局", 30) +
            field("20200101", 16) + field("20400101", 16) + ByteArray(36)
        val finger = ByteArray(1024).also { it[0] = 0x43; it[5] = 11 }
        val body = hex("000090") + hex("0100") + hex("0400") + hex("0400") + text + ByteArray(1024) + finger
        val card = ApduCodec.decodeIdCard(ApduCodec.encode(body), 0)!!
        assertEquals("张三", card.name)
        assertEquals("男", card.sex)
        assertEquals("汉", card.nation)
        assertEquals("110101199001011234", card.id)
        assertEquals(1024, card.image.size)
        val fingers = ApduCodec.encodeFingerprint(card.fingerPrint)
        assertEquals(1, fingers.size)
        assertEquals("右手拇指", fingers[0].msg)
        assertEquals("0B", ApduCodec.encodeFingerprint(11.toByte()))
        assertEquals("", ApduCodec.encodeFingerprint(42.toByte()))
    }

    @Test
    fun bankCardNumberIsReadFromIsoDep() {
        val isoDep = ShadowIsoDep.newInstance()
        val shadow: ShadowIsoDep = shadowOf(isoDep)
        shadow.setTransceiveResponse(hex("6A83"))
        shadow.setTransceiveResponseQueue(LinkedList(listOf(
            // PPSE directory with the AID A0000003330101, then its FCI, GPO, one record
            hex("6F23840E325041592E5359532E4444463031A511BF0C0E610C4F07A0000003330101870101" + "9000"),
            hex("6F108407A0000003330101A5055F2D027A68" + "9000"),
            hex("770A82020000940408080101" + "9000"),
            hex("701D5A0862284800123456785F24033012315F200A5A48414E472F53414E20" + "9000"),
        )))
        val pboc = PBOCUtil(isoDep)
        assertEquals(0, pboc.pbocAppSelect())
        val data = pboc.pbocCertificateNum()
        assertEquals("6228480012345678", data["cardNo"])
        assertEquals("301231", data["expireDate"])
        assertEquals(-1, PBOCUtil(ShadowIsoDep.newInstance().also { shadowOf(it).setTransceiveResponse(hex("6A82")) }).pbocAppSelect())
    }
}
