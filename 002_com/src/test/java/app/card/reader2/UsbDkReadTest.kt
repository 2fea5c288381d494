package app.card.reader2

import android.os.Looper
import app.idcard.socket.SocketManager
import com.vallerex.bean.IdCardData
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.usb_dk.UsbHidDevicedk
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.decoder.DecodingServer
import stub.devices.DkIdCardReader
import stub.devices.IdCardEmulator
import stub.devices.UsbReaderConnection
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** USB_DK: ID cards on the USB HID reader (APDUs in its frames), authenticated through the decoding server, via ReadCardManager. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbReaderConnection::class])
class UsbDkReadTest {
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

    private fun next(): String {
        val n = events.size
        repeat(800) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (events.size > n) return events[n]
            Thread.sleep(10)
        }
        return "nothing"
    }

    private fun card(n: Int, vararg fields: String): IdCardEmulator {
        val dn = ByteArray(32) { (n * 31 + it).toByte() }
        return IdCardEmulator(ByteArray(8) { (n + it).toByte() }, dn, DecodingServer.cardKey(dn), arrayOf(*fields),
            ByteArray(1024) { (n * it + 1).toByte() }, null)
    }

    private fun open(reader: DkIdCardReader): ReadCardOutMethod {
        reader.plugIn(app, true)
        ReadCardManager.init(app)
        val sdk = ReadCardManager.builder(app).buildReadCardType(ReadCardType.USB_DK).buildAppId("app-1", "key-1", "secret-1")
            .buildIpAndPort("127.0.0.1", server.port).buildCreate()
        val init = CopyOnWriteArrayList<Int>()
        sdk.readCardInit(object : InitListener {
            override fun onResponse(code: Int, msg: String) {
                init.add(code)
            }
        })
        repeat(500) { if (init.isEmpty()) Thread.sleep(10) }
        assertEquals(listOf(StatusCode.ININ_OK.code), init)
        return sdk
    }

    @Test
    fun twoCardsAreDecodedByTheServerAndSingleReadsAreRefused() {
        val reader = DkIdCardReader()
        val sdk = open(reader)

        sdk.readCardOnceStart(listener)
        assertEquals(listOf("failed 当前读卡类型不支持单次读卡"), events)

        sdk.readCardStart(listener)
        reader.lay(card(1, "张三", "1", "01", "19900101", "北京市东城区某街1号", "11010119900101001X", "北京市公安局", "20200101", "20400101"))
        assertEquals("张三 男 11010119900101001X 北京市东城区某街1号", next())
        reader.lay(card(2, "李四", "2", "03", "19851231", "上海市某路2号", "310101198512310028", "上海市公安局", "20150601", "长期"))
        assertEquals("李四 女 310101198512310028 上海市某路2号", next())
        // a card announced with a type byte of none of the reader's kinds: its own id is read, not the last card's cache
        reader.lay(card(3, "王五", "1", "01", "19700101", "广州市某巷3号", "44010119700101001X", "广州市公安局", "20100101", "20300101"), 0x08)
        assertEquals("王五 男 44010119700101001X 广州市某巷3号", next())
        sdk.readCardStop()
    }

    @Test
    fun anAnswerLongerThanAskedOrWithAShortLastReportIsNoAnswer() {
        val reader = object : DkIdCardReader() {
            fun answer(vararg reports: ByteArray) = reports.forEach { send(it.copyOf(64)) }
        }
        open(reader)
        val first = byteArrayOf(64, 1, 0x70, 0x90.toByte(), 0)
        // 59 + 61 bytes for a read of 96
        reader.answer(first, byteArrayOf(64, 0))
        assertNull(UsbHidDevicedk.instance.usbReadMsg2(96))
        // a last report whose length byte (2) leaves it no data
        reader.answer(first, byteArrayOf(2, 0))
        assertNull(UsbHidDevicedk.instance.usbReadMsg2(96))
    }
}
