package com.vallerex.readcard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import app.idcard.socket.SocketManager
import com.vallerex.bean.IdCardData
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.net.HttpManager
import com.vallerex.utils.ReadCardUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.decoder.CardBackgroundServer
import stub.decoder.DecodingServer
import stub.devices.SamModule
import stub.devices.ShadowNfcB
import stub.devices.UsbReaderConnection
import stub.devices.UsbSamModule

/**
 * Card faces of ID cards read with buildNeedIdCardPhoto(true) by a plain Application: the SDK downloads its
 * backgrounds from HttpManager.idCardBgUrl (the loopback stub.decoder.CardBackgroundServer) and draws the card on
 * them. Native graphics, so that the faces hold the pixels drawn.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNfcB::class, UsbReaderConnection::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IdCardFacesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backgrounds = CardBackgroundServer()
    private var card: IdCardData? = null
    private var faces: Pair<Bitmap?, Bitmap?>? = null
    private val listener = object : ReadCardListener {
        override fun onReadCardState(state: Int, message: String?) {}
        override fun onReadIDCardSuccess(idCardData: IdCardData) {
            card = idCardData
        }
        override fun onReadIDCardPhoto(front: Bitmap?, back: Bitmap?) {
            faces = front to back
        }
    }

    @After
    fun stop() {
        backgrounds.close()
    }

    /** The SDK set up by the app with its backgrounds at [url], after the downloads it starts have run. */
    private fun sdk(url: String, type: ReadCardType, server: DecodingServer? = null): ReadCardOutMethod {
        HttpManager.init.idCardBgUrl = url
        ReadCardManager.init(app)
        val builder = ReadCardManager.builder(app).buildReadCardType(type).buildNeedIdCardPhoto(true)
        server?.let { builder.buildAppId("app-1", "key-1", "secret-1").buildIpAndPort("127.0.0.1", it.port) }
        val sdk = builder.buildCreate()
        var init = -1
        sdk.readCardInit(object : InitListener {
            override fun onResponse(code: Int, msg: String) {
                init = code
            }
        })
        assertEquals(StatusCode.ININ_OK.code, init)
        shadowOf(Looper.getMainLooper()).idle()
        return sdk
    }

    private fun images() = app.getExternalFilesDir("images")!!.list()!!

    /** Whether [face] shows [text] where and as the SDK draws a value (14 px, black) at card position ([left], [top]). */
    private fun shows(face: Bitmap, background: Int, text: String, left: Float, top: Float): Boolean {
        val (x, y) = ReadCardUtils.scaleConversion(left, top)
        val paint = Paint().apply { isAntiAlias = true; textSize = 14f }
        val glyphs = Bitmap.createBitmap(face.width, face.height, Bitmap.Config.ARGB_8888)
        Canvas(glyphs).drawText(text, x, y, paint)
        var inked = 0
        for (py in (y - 20).toInt()..(y + 6).toInt()) for (px in x.toInt()..(x + paint.measureText(text)).toInt()) {
            when (Color.alpha(glyphs.getPixel(px, py))) {
                255 -> if (face.getPixel(px, py) == Color.BLACK) inked++ else return false
                0 -> if (face.getPixel(px, py) != background) return false
            }
        }
        return inked > 20
    }

    private fun assertFaces(front: Int, back: Int, name: String, issue: String) {
        val (f, b) = faces!!
        assertEquals("396x252 396x252", "${f!!.width}x${f.height} ${b!!.width}x${b.height}")
        assertTrue(shows(f, front, name, 17f, 8f))
        assertTrue(shows(b, back, issue, 36f, 39f))
    }

    @Test
    fun nfcIdCardGetsBothFacesDrawnOnTheDownloadedBackgrounds() {
        NfcIdCardReadTest.nfcOn(app)
        DecodingServer(setOf("app-1")).use { server ->
            val sdk = sdk(backgrounds.url(), ReadCardType.NFC, server)
            assertEquals(4, images().size)
        sdk.readCardStart(NfcIdCardReadTest.idCard(1, arrayOf("张三", "1", "01", "19900101", "北京市东城区某街1号",
                "11010119900101001X", "北京市公安局东城分局", "20200101", "20400101"), null), listener)
            NfcIdCardReadTest.await(listOf()) { faces != null }
            SocketManager.closeSocket()
        }
        assertEquals("张三", card!!.name)
        assertFaces(0xFFFFF3CC.toInt(), 0xFFD9F2DC.toInt(), "张三", "北京市公安局东城分局")
    }

    @Test
    fun samUsbIdCardGetsItsPortraitAndBothFaces() {
        val sam = UsbSamModule(1024, 50010, "SAM-0001")
        sam.plugIn(app, true)
        val sdk = sdk(backgrounds.url(), ReadCardType.SAM_USB)
        assertEquals(4, images().size)
        sam.lay(SamModule.IdCard("李四", "2", "01", "19851212", "上海市黄浦区某路2号", "310104198512120026",
            "上海市公安局黄浦分局", "20150601", "20350601", ByteArray(1024), null))
        sdk.readCardStart(listener)
        NfcIdCardReadTest.await(listOf()) { faces != null }
        sdk.readCardStop()
        assertEquals(102, card!!.bitmap!!.width)
        assertFaces(0xFFFFF3CC.toInt(), 0xFFD9F2DC.toInt(), "李四", "上海市公安局黄浦分局")
    }

    @Test
    fun withTheBackgroundsOutOfReachTheCardStillComesWithoutFaces() {
        backgrounds.close()
        val sam = UsbSamModule(1024, 50010, "SAM-0002")
        sam.plugIn(app, true)
        val sdk = sdk(backgrounds.url(), ReadCardType.SAM_USB)
        sam.lay(SamModule.IdCard("王五", "1", "01", "20000202", "深圳市南山区某街3号", "440305200002021111",
            "深圳市公安局南山分局", "20200101", "20400101", ByteArray(1024), null))
        sdk.readCardStart(listener)
        NfcIdCardReadTest.await(listOf()) { card != null }
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        sdk.readCardStop()
        assertEquals("王五", card!!.name)
        assertNull(faces)
        assertEquals(0, images().size)
    }
}
