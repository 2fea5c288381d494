package com.vallerex.readcard

import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Looper
import app.idcard.socket.SocketManager
import com.vallerex.bean.IdCardData
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.BytesUtils
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNfcAdapter
import stub.decoder.DecodingServer
import stub.devices.IdCardEmulator
import stub.devices.ShadowNfcB

/** Second-generation ID cards read over NFC (NfcB) through ReadCardManager, decoded by the loopback decoding server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNfcB::class])
class NfcIdCardReadTest {
    private val server = DecodingServer(setOf("app-1"))

    @After
    fun stop() {
        SocketManager.closeSocket()
        server.close()
    }

    companion object {
        /** The NFC adapter on, the card backgrounds in place (nothing to download). */
        fun nfcOn(app: Context) {
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
            ShadowNfcAdapter.setNfcHardwareExists(true)
            shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        }

        /** A card with this UID byte in the field: its DN and photo follow from [n], its key from the DN. */
        fun idCard(n: Int, fields: Array<String>, fingerprint: ByteArray?): Tag {
            val uid = ByteArray(8) { (n + it).toByte() }
            val dn = ByteArray(32) { (n * 31 + it).toByte() }
            val photo = ByteArray(1024) { (n * it + 1).toByte() }
            return ShadowNfcB.present(uid, IdCardEmulator(uid, dn, DecodingServer.cardKey(dn), fields, photo, fingerprint))
        }

        /** Runs the main looper until [done], or until [states] hold a failure. */
        fun await(states: List<Int>, done: () -> Boolean) {
            repeat(500) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done() || states.contains(StatusCode.READCARD_FAILE.code)) return
                Thread.sleep(20)
            }
        }
    }

    private fun read(sdk: ReadCardOutMethod, tag: Tag): Pair<IdCardData?, List<Int>> {
        var card: IdCardData? = null
        val states = mutableListOf<Int>()
        sdk.readCardStart(tag, object : ReadCardListener {
            override fun onReadCardState(state: Int, message: String?) {
                states.add(state)
            }
            override fun onReadIDCardSuccess(idCardData: IdCardData) {
                card = idCardData
            }
        })
        await(states) { card != null }
        return card to states
    }

    @Test
    fun idCardsAreDecodedFromWhatTheCardSends() {
        val app = RuntimeEnvironment.getApplication()
        nfcOn(app)
        ReadCardManager.init(app)
        val sdk = ReadCardManager.builder(app).buildReadCardType(ReadCardType.NFC).buildAppId("app-1", "key-1", "secret-1")
            .buildDecodeImageType(DecodeImageType.LOCAL_DECODE_FINGER).buildIpAndPort("127.0.0.1", server.port).buildCreate()
        var init = -1
        sdk.readCardInit(object : InitListener {
            override fun onResponse(code: Int, msg: String) {
                init = code
            }
        })
        assertEquals(StatusCode.ININ_OK.code, init)

        val fingerprint = ByteArray(1024) { if (it < 512) (it % 7 + 1).toByte() else 0 }
        var tag = idCard(1, arrayOf("张三", "1", "01", "19900101", "北京市东城区某街1号", "11010119900101001X",
            "北京市公安局东城分局", "20200101", "20400101"), fingerprint)
        var (card, states) = read(sdk, tag)
        assertEquals("张三/男/汉/19900101", "${card!!.name}/${card.sex}/${card.nation}/${card.birthday}")
        assertEquals("11010119900101001X/北京市东城区某街1号/20200101-20400101",
            "${card.id}/${card.address}/${card.startDate}-${card.endDate}")
        assertArrayEquals(fingerprint, card.fingerPrint)
        assertEquals(102, card.bitmap!!.width)
        assertEquals(BytesUtils.bytesToHexString(ByteArray(32) { (31 + it).toByte() }), card.dn)
        assertEquals(StatusCode.READCARD_SUCCESS.code, states.last())

        // a second card, without fingerprints
        tag = idCard(2, arrayOf("李四", "2", "03", "19851231", "上海市某路2号", "310101198512310028", "上海市公安局",
            "20150601", "长期"), null)
        card = read(sdk, tag).first
        assertEquals("李四/女/回/310101198512310028/长期", "${card!!.name}/${card.sex}/${card.nation}/${card.id}/${card.endDate}")
        assertEquals(0, card.fingerPrint.size)

        // the card leaves the field before it is read: a failure, no card
        ShadowNfcB.remove(tag)
        read(sdk, tag).let { (none, failed) ->
            assertNull(none)
            assertTrue(failed.contains(StatusCode.READCARD_FAILE.code))
        }
    }
}
