package com.chuanglan.nfc.sdk

import android.graphics.Bitmap
import app.idcard.socket.SocketManager
import com.chuanglan.nfc.sdk.bean.CLEPassportData
import com.chuanglan.nfc.sdk.bean.CLIdCardData
import com.chuanglan.nfc.sdk.enums.CLReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.readcard.NfcIdCardReadTest
import com.vallerex.readcard.ReadCardManager
import net.sf.scuba.data.Gender
import nfc.passport.reader.NfcPassportReadTest
import org.jmrtd.lds.icao.MRZInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stub.decoder.DecodingServer

/** The white-label SDK reads an ePassport over NFC, the decoding server driving the chip through it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NfcPassportReadTest.PassportTag::class])
class CLPassportOutMethodTest {
    private val server = DecodingServer(setOf("YOUR_APP_ID"))

    @After
    fun stop() {
        SocketManager.closeSocket()
        server.close()
    }

    @Test
    fun passportIsReadThroughTheWrapper() {
        val app = RuntimeEnvironment.getApplication()
        NfcIdCardReadTest.nfcOn(app)
        CLReadCardManager.init(app)
        val method = CLReadCardManager.builder(app).buildAppID("customer-1").buildAuthToken("token-1")
            .buildReadCardType(CLReadCardType.NFC_PASSPORT).buildCreate() as CLPassportOutMethod
        ReadCardManager.builder(app).buildIpAndPort("127.0.0.1", server.port)
        var init = -1
        method.init { code, _ -> init = code }
        assertEquals(StatusCode.ININ_OK.code, init)

        val mrz = MRZInfo("P", "UTO", "ERIKSSON", "ANNA MARIA", "L898902C3", "UTO", "740812", Gender.FEMALE, "320415", "")
        val tag = NfcPassportReadTest.passport(mrz, NfcPassportReadTest.jpeg(0x0000FF))
        var data: CLEPassportData? = null
        val states = mutableListOf<Int>()
        method.readPassportStart(tag, "L898902C3", "740812", "320415", object : CLPassportReadCardListener {
            override fun onReadPassportSuccess(passport: CLEPassportData) {
                data = passport
            }
            override fun onReadIDCardSuccess(card: CLIdCardData) {}
            override fun onReadICCardSuccess(cardNo: String, cardType: Int) {}
            override fun onReadIDCardPhoto(charPhoto: Bitmap?, desPhoto: Bitmap?) {}
            override fun onReadCardState(code: Int, msg: String?) {
                states.add(code)
            }
            override fun onAsynResult(isSuccess: Boolean, appId: String?, msg: String?) {}
        })
        NfcIdCardReadTest.await(states) { data != null }
        assertEquals("L898902C3/ERIKSSON/ANNA MARIA/740812", data!!.run { "$documentNumber/$primaryIdentifier/$secondaryIdentifier/$dateOfBirth" })
    }
}
