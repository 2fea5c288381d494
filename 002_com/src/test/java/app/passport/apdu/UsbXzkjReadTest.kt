package app.passport.apdu

import android.os.Looper
import app.idcard.socket.SocketManager
import com.vallerex.bean.IdCardData
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.readcard.ReadCardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.decoder.DecodingServer
import stub.devices.IdCardEmulator
import stub.devices.UsbReaderConnection
import stub.devices.XzkjIdCardReader
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** USB_XZKJ: ID cards on the USB HID reader, their authentication relayed to the decoding server, through ReadCardManager. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbReaderConnection::class])
class UsbXzkjReadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = DecodingServer(setOf("app-1"))
    private val events = CopyOnWriteArrayList<String>()
    private val listener = object : ReadCardListener {
        override fun onReadCardState(state: Int, message: String?) {
            if (state == StatusCode.READCARD_FAILE.code) events.add("failed $message")
        }

        override fun onReadIDCardSuccess(card: IdCardData) {
            events.add("${card.name} ${card.sex} ${card.id} ${card.address}")
        }
    }

    @After
    fun stop() {
        SocketManager.closeSocket()
        server.close()
    }

    private fun await(done: () -> Boolean) {
        repeat(800) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            Thread.sleep(10)
        }
    }

    private fun next(): String {
        val n = events.size
        await { events.size > n }
        return if (events.size > n) events[n] else "nothing"
    }

    private fun card(n: Int, vararg fields: String): IdCardEmulator {
        val dn = ByteArray(32) { (n * 31 + it).toByte() }
        return IdCardEmulator(ByteArray(8) { (n + it).toByte() }, dn, DecodingServer.cardKey(dn), arrayOf(*fields),
            ByteArray(1024) { (n * it + 1).toByte() }, null)
    }

    @Test
    fun noCardFailsThenTwoCardsAreDecodedByTheServer() {
        val reader = XzkjIdCardReader("F4001122")
        reader.plugIn(app, true)
        ReadCardManager.init(app)
        val sdk = ReadCardManager.builder(app).buildReadCardType(ReadCardType.USB_XZKJ).buildAppId("app-1", "key-1", "secret-1")
            .buildIpAndPort("127.0.0.1", server.port).buildCreate()
        val init = CopyOnWriteArrayList<Int>()
        sdk.readCardInit(object : InitListener {
            override fun onResponse(code: Int, msg: String) {
                init.add(code)
            }
        })
        await { init.isNotEmpty() }
        assertEquals(listOf(StatusCode.ININ_OK.code), init)
        assertEquals("V2.1.0", sdk.readFirmwareVersion())

        sdk.readCardOnceStart(listener)
        assertEquals("failed 解码失败", next())

        reader.lay(card(1, "张三", "1", "01", "19900101", "北京市东城区某街1号", "11010119900101001X", "北京市公安局", "20200101", "20400101"))
        sdk.readCardStart(listener)
        assertEquals("张三 男 11010119900101001X 北京市东城区某街1号", next())
        reader.lay(card(2, "李四", "2", "03", "19851231", "上海市某路2号", "310101198512310028", "上海市公安局", "20150601", "长期"))
        assertEquals("李四 女 310101198512310028 上海市某路2号", next())
        sdk.readCardStop()
    }
}
