package com.vallerex.readcard

import android.os.Looper
import com.vallerex.bean.IdCardData
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.devices.BleCardReader
import stub.devices.PbocCard
import stub.devices.SamModule
import stub.devices.UsbReaderConnection
import stub.devices.UsbSamModule
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** ID cards read by a SAM module on USB (SAM_USB bulk, SAM_USB_Multid HID reports) through ReadCardManager. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbReaderConnection::class])
class SamUsbReadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = CopyOnWriteArrayList<String>()
    private val listener = object : ReadCardListener {
        override fun onReadCardState(state: Int, message: String?) {
            if (state == StatusCode.READCARD_FAILE.code) events.add("failed")
        }

        override fun onReadIDCardSuccess(card: IdCardData) {
            events.add("${card.name} ${card.sex} ${card.id} ${card.image.size}")
        }

        override fun onReadICCardSuccess(ic: String, type: Int) {
            val bank = JSONObject(ic)
            events.add("$type ${bank.getString("cardNo")} ${bank.getString("expireDate")} ${bank.getString("name")}")
        }
    }

    private fun card(name: String, sex: String, id: String) = SamModule.IdCard(
        name, sex, "01", id.substring(6, 14), "北京市东城区景山前街4号", id, "北京市公安局东城分局",
        "20200101", "20400101", id.toByteArray(), null)

    private fun start(type: ReadCardType, sam: UsbSamModule): ReadCardOutMethod {
        sam.plugIn(app, true)
        ReadCardManager.init(app)
        val sdk = ReadCardManager.builder(app).buildReadCardType(type).buildCreate()
        val init = mutableListOf<Int>()
        sdk.readCardInit(object : InitListener {
            override fun onResponse(code: Int, msg: String) {
                init.add(code)
            }
        })
        assertEquals(listOf(StatusCode.ININ_OK.code), init)
        return sdk
    }

    private fun next(tries: Int = 1000): String {
        val n = events.size
        repeat(tries) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (events.size > n) return events[n]
            Thread.sleep(10)
        }
        return "nothing"
    }

    @Test
    fun samModuleOnBulkTransfersReadsCardsAndRefusesDataThatFailsItsChecksum() {
        val sam = UsbSamModule(1024, 50010, "SAM-0001")
        val sdk = start(ReadCardType.SAM_USB, sam)
        assertEquals("V1.0.2", sdk.readFirmwareVersion())
        sam.lay(card("张三", "1", "110101199001011234"))
        sdk.readCardStart(listener)
        assertEquals("张三 男 110101199001011234 1024", next())
        sam.lay(card("李四", "2", "310104198512120026"))
        assertEquals("李四 女 310104198512120026 1024", next())
        sam.noiseOnNextCardData()
        sam.lay(card("王五", "1", "440305200002021111"))
        assertEquals("failed", next())
        sam.lay(card("王五", "1", "440305200002021111"))
        assertEquals("王五 男 440305200002021111 1024", next())
        assertEquals(3, sam.beeps)
        sdk.readCardStop()
    }

    @Test
    fun multiCardSamModuleOnControlTransfersReadsCardsAndRefusesDataThatFailsItsChecksum() {
        val sam = UsbSamModule(0x0483, 0x5751, "SAM-0002")
        val sdk = start(ReadCardType.SAM_USB_Multid, sam)
        sam.lay(card("张三", "1", "110101199001011234"))
        sdk.readCardStart(listener)
        assertEquals("张三 男 110101199001011234 1024", next())
        sam.lay(card("李四", "2", "310104198512120026"))
        sdk.readCardStart(listener)
        assertEquals("李四 女 310104198512120026 1024", next())
        sam.noiseOnNextCardData()
        sam.lay(card("王五", "1", "440305200002021111"))
        sdk.readCardStart(listener)
        assertEquals("failed", next())
        sdk.readCardStop()
    }

    @Test
    fun multiCardSamModuleReadsBankCardsAndNoOtherContactlessCard() {
        val sam = UsbSamModule(0x0483, 0x5751, "SAM-0005")
        val sdk = start(ReadCardType.SAM_USB_Multid, sam)
        val bank = StatusCode.CARD_BANK.code
        sam.lay(PbocCard("6228480012345678", "301231", "ZHANG/SAN"))
        sdk.readCardStart(listener)
        assertEquals("$bank 6228480012345678 301231 ZHANG/SAN", next())
        sam.lay(PbocCard("6217000010001234567", "281130", "LI/SI"))
        sdk.readCardStart(listener)
        assertEquals("$bank 6217000010001234567 281130 LI/SI", next())
        // a contactless card without the payment application (a transit card) is not reported
        sam.lay(BleCardReader.Card { byteArrayOf(0x6A, 0x82.toByte()) })
        sdk.readCardStart(listener)
        assertEquals("nothing", next(50))
        sdk.readCardStop()
    }
}
