package com.vallerex.readcard

import android.content.Intent
import android.os.Looper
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
import stub.devices.HidCardReader
import stub.devices.UsbReaderConnection
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** MIFARE Classic (M1) cards on the USB HID reader board (USB_APDU and USB readers) through ReadCardManager.M1Card. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbReaderConnection::class])
class UsbHidReadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = CopyOnWriteArrayList<String>()
    private val listener = object : ReadCardListener {
        override fun onReadCardState(state: Int, message: String?) {
            when (state) {
                StatusCode.READCARD_SUCCESS.code -> events.add("ok")
                StatusCode.READCARD_FAILE.code -> events.add("failed")
                StatusCode.M1_PSW_FAIL.code -> events.add("wrong key")
            }
        }

        override fun onResultM1Data(data: ByteArray) {
            events.add(BytesUtils.bytesToHexString(data))
        }
    }

    private fun await(done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            Thread.sleep(10)
        }
    }

    private fun start(type: ReadCardType, reader: HidCardReader): ReadCardOutMethod {
        reader.plugIn(app, true)
        ReadCardManager.init(app)
        val sdk = ReadCardManager.builder(app).buildReadCardType(type).buildCreate()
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
}
