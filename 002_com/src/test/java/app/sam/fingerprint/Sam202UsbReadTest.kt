package app.sam.fingerprint

import android.os.Looper
import com.vallerex.bean.IdCardData
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.devices.SamModule
import stub.devices.UsbReaderConnection
import stub.devices.UsbSamModule
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** SAM_202_USB: the fingerprint SAM module on USB (SamReadCardImpl over SamUsbDevice) through ReadCardManager. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbReaderConnection::class])
class Sam202UsbReadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = CopyOnWriteArrayList<String>()
    private val cards = CopyOnWriteArrayList<IdCardData>()
    private val listener = object : ReadCardListener {
        override fun onReadCardState(state: Int, message: String?) {
            if (state == StatusCode.READCARD_FAILE.code) events.add("failed")
        }

        override fun onReadIDCardSuccess(card: IdCardData) {
            cards.add(card)
            events.add("${card.name} ${card.sex} ${card.id} ${card.address}")
        }
    }

    private fun next(): String {
        val n = events.size
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (events.size > n) return events[n]
            Thread.sleep(10)
        }
        return "nothing"
    }

    /** Starts a read once the reader's last read has finished (a start during it is ignored). */
    private fun start(sdk: ReadCardOutMethod) {
        val reader = sdk.getNSdk() as app.card.apdu.MultiCardReader
        var wait = 0
        while (reader.pollTask?.isDone == false && wait++ < 1000) Thread.sleep(10)
        sdk.readCardStart(listener)
    }

    /** A card's fingerprint file: two 512-byte templates, finger codes 11 and 12 at their byte 5. */
    private fun fingers(id: String) = ByteArray(1024) { (id.hashCode() + it).toByte() }.also { it[5] = 11; it[512 + 5] = 12 }

    private fun card(name: String, sex: String, id: String, address: String) = SamModule.IdCard(
        name, sex, "01", id.substring(6, 14), address, id, "公安局", "20200101", "20400101", id.toByteArray(), fingers(id))

    /** Plugs [sam] in and starts SAM_202_USB on it, asking for fingerprints; the init's message. */
    private fun init(sam: UsbSamModule): Pair<ReadCardOutMethod, String> {
        sam.plugIn(app, true)
        ReadCardManager.init(app)
        val sdk = ReadCardManager.builder(app).buildReadCardType(ReadCardType.SAM_202_USB)
            .buildDecodeImageType(DecodeImageType.LOCAL_DECODE_FINGER).buildCreate()
        val init = mutableListOf<String>()
        sdk.readCardInit(object : InitListener {
            override fun onResponse(code: Int, msg: String) {
                init.add("$code $msg")
            }
        })
        assertEquals(1, init.size)
        assertTrue(init[0], init[0].startsWith("${StatusCode.ININ_OK.code} "))
        return Pair(sdk, init[0])
    }

    @Test
    fun noCardFailsThenTwoCardsAreRead() {
        // A module without the fingerprint capability: text and photo, even when fingerprints are asked for.
        val sam = UsbSamModule(1024, 50010, "SAM-0202")
        val (sdk, _) = init(sam)
        start(sdk)
        assertEquals("failed", next())
        sam.lay(card("王五", "1", "440106197006150011", "广州市天河区"))
        start(sdk)
        assertEquals("王五 男 440106197006150011 广州市天河区", next())
        sam.lay(card("赵六", "2", "510107200002290022", "成都市武侯区"))
        start(sdk)
        assertEquals("赵六 女 510107200002290022 成都市武侯区", next())
        assertArrayEquals("440106197006150011".toByteArray().copyOf(1024), cards[0].image)
        assertEquals(0, cards[0].fingerPrint.size)
        sdk.readCardReleaseDestory()
    }

    @Test
    fun fingerprintModuleShowsItsSamNumberAndReadsTheCardsTemplates() {
        val sam = UsbSamModule(1024, 50010, "SAM-0212")
        sam.fingerprint = true
        sam.serialNumber = "F202A0001"
        Constant.OPEN_VOICE = true
        val (sdk, message) = init(sam)
        val samInfo = "050010" + "SAM-0212".toByteArray().joinToString("") { "%02X".format(it) }
        assertTrue(message, message.contains("SN:F202A0001") && message.contains("Sam ID编号:$samInfo"))
        val ids = listOf("440106197006150011", "510107200002290022")
        sam.lay(card("王五", "1", ids[0], "广州市天河区"))
        start(sdk)
        assertEquals("王五 男 ${ids[0]} 广州市天河区", next())
        sam.lay(card("赵六", "2", ids[1], "成都市武侯区"))
        start(sdk)
        assertEquals("赵六 女 ${ids[1]} 成都市武侯区", next())
        cards.forEachIndexed { i, card ->
            assertEquals(listOf<Byte>(11, 12), card.fingerPrintData.map { it.code })
            assertArrayEquals(fingers(ids[i]), card.fingerPrintData.fold(ByteArray(0)) { all, t -> all + t.fingerPrint })
        }
        // Each read card beeps (buildOpenSound).
        var wait = 0
        while (sam.beeps < 2 && wait++ < 100) Thread.sleep(10)
        assertEquals(2, sam.beeps)
        Constant.OPEN_VOICE = false
        sdk.readCardReleaseDestory()
    }
}
