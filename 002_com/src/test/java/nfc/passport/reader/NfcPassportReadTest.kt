package nfc.passport.reader

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import app.idcard.socket.SocketManager
import com.vallerex.bean.TalvaDexData
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.readcard.NfcIdCardReadTest
import com.vallerex.readcard.ReadCardManager
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import stub.decoder.DecodingServer
import stub.devices.EPassportChip

/** ePassports read over NFC (NFC_PASSPORT) through ReadCardManager, the decoding server driving BAC and the reads. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NfcPassportReadTest.PassportTag::class])
class NfcPassportReadTest {
    /** The IsoDep of the tag: its APDUs go to the chip in the field. */
    @Implements(IsoDep::class)
    class PassportTag : ShadowIsoDep() {
        @Implementation
        override fun transceive(data: ByteArray): ByteArray = chip!!.transceive(data)
    }

    companion object {
        @Volatile
        var chip: EPassportChip? = null

        /** Lays a passport of [mrz] (EF.COM, DG1, DG2 with [photo]) in the field and gives its tag. */
        fun passport(mrz: MRZInfo, photo: ByteArray): Tag {
            val face = FaceImageInfo(Gender.UNSPECIFIED, FaceImageInfo.EyeColor.UNSPECIFIED, 0, FaceImageInfo.HAIR_COLOR_UNSPECIFIED.toInt(),
                FaceImageInfo.EXPRESSION_UNSPECIFIED.toInt(), IntArray(3), IntArray(3), FaceImageInfo.FACE_IMAGE_TYPE_BASIC,
                FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0, arrayOf(), 16, 20,
                ByteArrayInputStream(photo), photo.size, FaceImageInfo.IMAGE_DATA_TYPE_JPEG)
            chip = EPassportChip(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry, mapOf(
                0x011E to COMFile("1.7", "4.0.0", intArrayOf(0x61, 0x75)).encoded, 0x0101 to DG1File(mrz).encoded,
                0x0102 to DG2File(listOf(FaceInfo(listOf(face)))).encoded))
            return Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(3), arrayOf(Bundle()), 0L)
        }

        fun jpeg(rgb: Int): ByteArray = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(16, 20, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, rgb) }, "jpg", it)
        }.toByteArray()
    }

    private val server = DecodingServer(setOf("app-1"))

    @After
    fun stop() {
        SocketManager.closeSocket()
        server.close()
    }

    @Test
    fun passportsAreReadByTheServerThroughTheTag() {
        val app = RuntimeEnvironment.getApplication()
        NfcIdCardReadTest.nfcOn(app)
        ReadCardManager.init(app)
        val sdk = ReadCardManager.builder(app).buildReadCardType(ReadCardType.NFC_PASSPORT).buildAppId("app-1", "key-1", "secret-1")
            .buildNeedPassportPhoto(true).buildIpAndPort("127.0.0.1", server.port).buildCreate()
        var init = -1
        sdk.readCardInit(object : InitListener {
            override fun onResponse(code: Int, msg: String) {
                init = code
            }
        })
        assertEquals(StatusCode.ININ_OK.code, init)

        fun read(tag: Tag, doc: String, dob: String, doe: String): Pair<TalvaDexData?, List<Int>> {
            var data: TalvaDexData? = null
            val states = mutableListOf<Int>()
            sdk.readPassportStart(tag, doc, dob, doe, object : ReadCardListener {
                override fun onReadCardState(state: Int, message: String?) {
                    states.add(state)
                }
                override fun onReadPassportSuccess(drPassport: TalvaDexData) {
                    data = drPassport
                }
            })
            NfcIdCardReadTest.await(states) { data != null }
            return data to states
        }
        val anna = MRZInfo("P", "UTO", "ERIKSSON", "ANNA MARIA", "L898902C3", "UTO", "740812", Gender.FEMALE, "320415", "")
        val photo = jpeg(0xFF0000)
        var (data, states) = read(passport(anna, photo), "L898902C3", "740812", "320415")
        assertEquals("L898902C3/ERIKSSON/ANNA MARIA/FEMALE/740812/320415/UTO", data!!.run {
            "$documentNumber/$primaryIdentifier/$secondaryIdentifier/$gender/$dateOfBirth/$dateOfExpiry/$nationality" })
        assertArrayEquals(photo, data.image)

        // a wrong date of birth: BAC fails on the server's side
        val wei = MRZInfo("P", "D", "LI", "WEI", "C01X00T47", "D", "900101", Gender.MALE, "301231", "")
        val tag = passport(wei, jpeg(0x00FF00))
        read(tag, "C01X00T47", "900102", "301231").let { (failed, failStates) ->
            assertNull(failed)
            assertEquals(StatusCode.READCARD_FAILE.code, failStates.last())
        }
        data = read(tag, "C01X00T47", "900101", "301231").first
        assertEquals("C01X00T47/LI/WEI/MALE", data!!.run { "$documentNumber/$primaryIdentifier/$secondaryIdentifier/$gender" })
    }
}
