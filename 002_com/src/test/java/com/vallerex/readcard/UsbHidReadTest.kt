package com.vallerex.readcard

import android.content.Intent
import android.os.Looper
import com.vallerex.bean.IdCardData
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.BytesUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.decoder.DecodingServer
import stub.devices.HidCardReader
import stub.devices.IdCardEmulator
import stub.devices.UsbReaderConnection
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The USB HID reader board through ReadCardManager: MIFARE Classic (M1) cards with M1Card (USB_APDU and USB readers),
 * ID cards read by USB_APDU with the decoding server relaying the card's APDUs.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbReaderConnection::class])
class UsbHidReadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = CopyOnWriteArrayList<String>()
    private var failure: String? = null
    private val listener = object : ReadCardListener {
        override fun onReadCardState(state: Int, message: String?) {
            when (state) {
                StatusCode.READCARD_SUCCESS.code -> events.add("ok")
                StatusCode.READCARD_FAILE.code -> events.add("failed").also { failure = message }
                StatusCode.M1_PSW_FAIL.code -> events.add("wrong key")
            }
        }

        override fun onResultM1Data(data: ByteArray) {
            events.add(BytesUtils.bytesToHexString(data))
        }

        override fun onReadIDCardSuccess(card: IdCardData) {
            events.add("${card.name} ${card.sex} ${card.id}")
        }
    }

    private fun await(done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            Thread.sleep(10)
        }
    }

    private fun start(type: ReadCardType, reader: HidCardReader, server: DecodingServer? = null): ReadCardOutMethod {
        reader.plugIn(app, true)
        ReadCardManager.init(app)
        val builder = ReadCardManager.builder(app).buildReadCardType(type)
        server?.let { builder.buildAppId("app-1", "key-1", "secret-1").buildIpAndPort("127.0.0.1", it.port) }
        val sdk = builder.buildCreate()
        val init = CopyOnWriteArrayList<Int>()
        sdk.readCardInit(object : InitListener {
            override fun onResponse(code: Int, msg: String) {
                init.add(code)
            }
        })
        await { init.isNotEmpty() }
        assertEquals(listOf(StatusCode.ININ_OK.code), init)
        return sdk
    }

    /** M1Card(type, command): the listener's results up to the first block read or final state. */
    private fun ReadCardOutMethod.m1(type: Int, command: String): List<String> {
        events.clear()
        M1Card(type, BytesUtils.hexStringToBytes(command), listener, null as Intent?)
        await { events.any { it == "ok" || it == "failed" || it.length == 32 } }
        return events.toList()
    }

    @Test
    fun usbApduReaderWritesAndReadsBlocksAndChangesAKeyOnTwoCards() = m1CardsOn(ReadCardType.USB_APDU)

    @Test
    fun usbReaderWritesAndReadsBlocksAndChangesAKeyOnTwoCards() = m1CardsOn(ReadCardType.USB)

    private fun m1CardsOn(type: ReadCardType) {
        val reader = HidCardReader("F40012345678", "0107")
        val sdk = start(type, reader)
        assertEquals("0107", sdk.readFirmwareVersion())
        assertTrue(sdk.readCardDeviceid().contains("&F40012345678&"))

        val first = HidCardReader.M1Card()
        reader.lay(first)
        val data = "11223344556677889900AABBCCDDEEFF"
        assertEquals(listOf("ok"), sdk.m1(2, "0160FFFFFFFFFFFF00$data"))
        assertEquals(listOf(data), sdk.m1(1, "0160FFFFFFFFFFFF00"))

        val second = HidCardReader.M1Card()
        reader.lay(second)
        assertEquals(listOf("0".repeat(32)), sdk.m1(1, "0160FFFFFFFFFFFF00"))
        assertEquals(listOf("ok"), sdk.m1(3, "0260FFFFFFFFFFFFA1A2A3A4A5A6"))
        assertEquals("A1A2A3A4A5A6", BytesUtils.bytesToHexString(second.block(2, 3).copyOf(6)))
        reader.lay(second)
        assertEquals(listOf("wrong key", "failed"), sdk.m1(1, "0260FFFFFFFFFFFF01"))
        assertEquals(listOf("0".repeat(32)), sdk.m1(1, "0260A1A2A3A4A5A601"))
    }

    @Test
    fun idCardsOnTheUsbApduReaderAreDecodedByTheServerAndAForgedCardIsRefused() {
        val server = DecodingServer(setOf("app-1"))
        val reader = HidCardReader("F40012345679", "0107")
        val sdk = start(ReadCardType.USB_APDU, reader, server)
        fun idCard(n: Int, name: String, sex: String, id: String, forged: Boolean = false): IdCardEmulator {
            val dn = ByteArray(32) { (n * 31 + it).toByte() }
            val key = DecodingServer.cardKey(if (forged) dn.reversedArray() else dn)
            return IdCardEmulator(ByteArray(8) { (n + it).toByte() }, dn, key,
                arrayOf(name, sex, "01", "19900101", "北京市东城区某街${n}号", id, "北京市公安局东城分局", "20200101", "20400101"),
                ByteArray(1024) { (n * it + 1).toByte() }, null)
        }
        try {
            sdk.readCardStart(listener)
            reader.lay(idCard(1, "张三", "1", "11010119900101001X"))
            await { events.any { it.startsWith("张三") } }
            reader.lay(idCard(2, "李四", "2", "310101198512310028"))
            await { events.any { it.startsWith("李四") } }
            assertEquals(listOf("张三 男 11010119900101001X", "李四 女 310101198512310028"), events.filter { it != "ok" })

            events.clear()
            reader.lay(idCard(3, "王五", "1", "440305200002021111", forged = true))
            await { events.contains("failed") }
            assertEquals(listOf("failed"), events.toList())
            assertEquals("读卡失败，卡片认证失败", failure)
        } finally {
            sdk.readCardStop()
            server.close()
        }
    }
}
