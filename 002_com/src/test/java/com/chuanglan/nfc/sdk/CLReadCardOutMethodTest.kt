package com.chuanglan.nfc.sdk

import android.graphics.Bitmap
import app.idcard.socket.SocketManager
import com.chuanglan.nfc.sdk.bean.CLIdCardData
import com.vallerex.cache.SpManager
import com.vallerex.enums.StatusCode
import com.vallerex.readcard.NfcIdCardReadTest
import com.vallerex.readcard.ReadCardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stub.decoder.DecodingServer
import stub.devices.ShadowNfcB

/** The white-label SDK reads an ID card over NFC through the decoding server, logging in again once its token ran out. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNfcB::class])
class CLReadCardOutMethodTest {
    private val server = DecodingServer(setOf("YOUR_APP_ID"))

    @After
    fun stop() {
        SocketManager.closeSocket()
        server.close()
    }

    @Test
    fun idCardIsReadThroughTheWrapper() {
        val app = RuntimeEnvironment.getApplication()
        NfcIdCardReadTest.nfcOn(app)
        CLReadCardManager.init(app)
        val method = CLReadCardManager.builder(app).buildAppID("customer-1").buildAuthToken("token-1").buildCreate()
        // The wrapper sets its built-in server on the SDK's one builder; the same builder points it at this machine.
        ReadCardManager.builder(app).buildIpAndPort("127.0.0.1", server.port)
        var init = -1
        method.init { code, _ -> init = code }
        assertEquals(StatusCode.ININ_OK.code, init)

        fun read(n: Int, name: String): CLIdCardData? {
            val tag = NfcIdCardReadTest.idCard(n, arrayOf(name, "1", "02", "19700101", "呼和浩特市某路3号",
                "15010219700101003X", "呼和浩特市公安局", "20100101", "20300101"), null)
            var card: CLIdCardData? = null
            val states = mutableListOf<Int>()
            method.readCardStart(tag, object : CLReadCardListener {
                override fun onReadIDCardSuccess(data: CLIdCardData) {
                    card = data
                }
                override fun onReadICCardSuccess(cardNo: String, cardType: Int) {}
                override fun onReadIDCardPhoto(charPhoto: Bitmap?, desPhoto: Bitmap?) {}
                override fun onReadCardState(code: Int, msg: String?) {
                    states.add(code)
                }
                override fun onAsynResult(isSuccess: Boolean, appId: String?, msg: String?) {}
            })
            NfcIdCardReadTest.await(states) { card != null }
            return card
        }
        var card = read(5, "巴特尔")!!
        assertEquals("巴特尔/男/蒙古/15010219700101003X", "${card.name}/${card.sex}/${card.nation}/${card.id}")
        // the token runs out between reads: the reply says so, the SDK logs in again and reads the card
        val token = SpManager.token
        server.expireTokens()
        card = read(6, "其其格")!!
        assertEquals("其其格", card.name)
        assertNotEquals(token, SpManager.token)
    }
}
