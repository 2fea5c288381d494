package com.vallerex.pages

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.view.View
import android.widget.ImageView
import app.idcard.socket.SocketManager
import com.vallerex.R
import com.vallerex.bean.IdCardData
import com.vallerex.listener.ReadCardListener
import com.vallerex.readcard.NfcIdCardReadTest
import com.vallerex.readcard.ReadCardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stub.decoder.DecodingServer
import stub.devices.ShadowNfcB

/** The tap-to-read page, opened by NFCPageActivity.startActivity: an ID card tapped is read and handed back. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNfcB::class])
class NFCPageActivityTest {
    private val server = DecodingServer(setOf("app-1"))

    @After
    fun stop() {
        SocketManager.closeSocket()
        server.close()
    }

    @Test
    fun tappedIdCardIsReadAndHandedBack() {
        val app = RuntimeEnvironment.getApplication()
        NfcIdCardReadTest.nfcOn(app)
        ReadCardManager.init(app)
        ReadCardManager.builder(app).buildAppId("app-1", "key-1", "secret-1").buildIpAndPort("127.0.0.1", server.port)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val cards = mutableListOf<String>()
        val listener = object : ReadCardListener {
            override fun onReadCardState(state: Int, message: String?) {}
            override fun onReadIDCardSuccess(bean: IdCardData) { cards.add("${bean.name} ${bean.id}") }
        }
        val people = listOf(arrayOf("张三", "1", "01", "19900101", "北京市东城区某街1号", "11010119900101001X",
            "北京市公安局东城分局", "20200101", "20400101"), arrayOf("李四", "2", "03", "19851231", "上海市某路2号",
            "310101198512310028", "上海市公安局", "20150601", "长期"))
        for ((n, fields) in people.withIndex()) {
            NFCPageActivity.startActivity(host, 10, listener)
            val page = Robolectric.buildActivity(NFCPageActivity::class.java, shadowOf(host).nextStartedActivityForResult.intent).setup()
            val tap = Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, NfcIdCardReadTest.idCard(n + 1, fields, null))
            if (n == 0) {
                // a card tapped before the page's NFC permission is granted (no init yet) is not read
                page.newIntent(tap)
                assertEquals("初始化未成功", ShadowToast.getTextOfLatestToast())
                assertFalse(page.get().isFinishing)
            }
            page.get().onRequestPermissionsResult(100, arrayOf(Manifest.permission.NFC), intArrayOf(PackageManager.PERMISSION_GRANTED))
            assertEquals(View.VISIBLE, page.get().findViewById<ImageView>(R.id.iv_card).visibility)
            page.newIntent(tap)
            NfcIdCardReadTest.await(emptyList()) { cards.size == n + 1 }
            assertEquals("${fields[0]} ${fields[5]}", cards[n])
            assertTrue(page.get().isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(page.get()).resultCode)
            assertEquals(fields[0], (shadowOf(page.get()).resultIntent.getSerializableExtra("bean") as IdCardData).name)
        }
    }

    @Test
    fun aCardTappedOnThePageInFrontComesThroughItsForegroundDispatch() {
        val app = RuntimeEnvironment.getApplication()
        NfcIdCardReadTest.nfcOn(app)
        ReadCardManager.init(app)
        ReadCardManager.builder(app).buildAppId("app-1", "key-1", "secret-1").buildIpAndPort("127.0.0.1", server.port)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val states = mutableListOf<Int>()
        var card: String? = null
        NFCPageActivity.startActivity(host, 10, object : ReadCardListener {
            override fun onReadCardState(state: Int, message: String?) { states.add(state) }
            override fun onReadIDCardSuccess(bean: IdCardData) { card = "${bean.name} ${bean.id}" }
        })
        val page = Robolectric.buildActivity(NFCPageActivity::class.java, shadowOf(host).nextStartedActivityForResult.intent).setup()
        page.get().onRequestPermissionsResult(100, arrayOf(Manifest.permission.NFC), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // the system adds the tag it found to the page's foreground-dispatch intent
        val fields = arrayOf("张三", "1", "01", "19900101", "北京市东城区某街1号", "11010119900101001X", "北京市公安局东城分局", "20200101", "20400101")
        shadowOf(NfcAdapter.getDefaultAdapter(app)).intent.send(app, 0,
            Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, NfcIdCardReadTest.idCard(1, fields, null)))
        page.newIntent(shadowOf(app).nextStartedActivity)
        NfcIdCardReadTest.await(states) { card != null }
        assertEquals("张三 11010119900101001X", card)
    }
}
