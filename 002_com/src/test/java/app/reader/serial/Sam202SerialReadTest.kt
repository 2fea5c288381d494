package app.reader.serial

import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.readcard.SerialReaderRun
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.devices.PtyLink
import stub.devices.SamModule

/** SAM_202_SERIALPORT: the fingerprint SAM module over a pseudo-terminal, through ReadCardManager. */
@RunWith(RobolectricTestRunner::class)
class Sam202SerialReadTest {
    /** A card's fingerprint file: two 512-byte templates, finger codes 11 and 12 at their byte 5. */
    private fun fingers(n: Int) = ByteArray(1024) { (n * 7 + it).toByte() }.also { it[5] = 11; it[512 + 5] = 12 }

    private fun photo(n: Int) = ByteArray(1024) { (n + it * 3).toByte() }

    @Test
    fun idCardsOnTheModuleAreRead() {
        SamModule(PtyLink(), "SAM-0202").use { sam ->
            // A module without the fingerprint capability: text and photo, even when fingerprints are asked for.
            val run = SerialReaderRun(ReadCardType.SAM_202_SERIALPORT, sam.link.path) {
                it.buildDecodeImageType(DecodeImageType.LOCAL_DECODE_FINGER)
            }
            assertEquals(listOf("init ${StatusCode.ININ_OK.code}"), run.events)
            assertTrue(run.initMessage, run.initMessage.contains("SN:SAM-0202"))
            // No card on the module: the read fails after its finds.
            run.start()
            assertTrue(run.events.toString(), run.until { run.events.contains("state ${StatusCode.READCARD_FAILE.code}") })
            sam.lay(SamModule.IdCard("王五", "1", "01", "19700615", "广州市天河区", "440106197006150011", "天河分局", "20100101", "20300101", photo(1), fingers(1)))
            run.start()
            assertTrue(run.until { run.cards.size == 1 })
            sam.lay(SamModule.IdCard("赵六", "2", "01", "20000229", "成都市武侯区", "510107200002290022", "武侯分局", "20210101", "20310101", null))
            run.start()
            assertTrue(run.until { run.cards.size == 2 })
            val (first, second) = run.cards
            assertEquals(listOf("王五", "440106197006150011", "广州市天河区"), listOf(first.name, first.id, first.address))
            assertArrayEquals(photo(1), first.image)
            assertEquals(0, first.fingerPrint.size)
            assertEquals(listOf("赵六", "女", "20000229"), listOf(second.name, second.sex, second.birthday))
            run.sdk.readCardReleaseDestory()
        }
    }

    @Test
    fun fingerprintModuleReadsTheCardsTemplates() {
        SamModule(PtyLink(), "SAM-0212").use { sam ->
            sam.fingerprint = true
            val run = SerialReaderRun(ReadCardType.SAM_202_SERIALPORT, sam.link.path) {
                it.buildDecodeImageType(DecodeImageType.LOCAL_DECODE_FINGER).buildOpenSound(true)
            }
            assertTrue(run.initMessage, run.initMessage.contains("Sam ID编号:050010"))
            sam.lay(SamModule.IdCard("王五", "1", "01", "19700615", "广州市天河区", "440106197006150011", "天河分局", "20100101", "20300101", photo(1), fingers(1)))
            run.start()
            assertTrue(run.until { run.cards.size == 1 })
            sam.lay(SamModule.IdCard("赵六", "2", "01", "20000229", "成都市武侯区", "510107200002290022", "武侯分局", "20210101", "20310101", photo(2), fingers(2)))
            run.start()
            assertTrue(run.until { run.cards.size == 2 })
            run.cards.forEachIndexed { i, card ->
                assertEquals(listOf<Byte>(11, 12), card.fingerPrintData.map { it.code })
                assertArrayEquals(fingers(i + 1), card.fingerPrintData.fold(ByteArray(0)) { all, t -> all + t.fingerPrint })
                assertArrayEquals(photo(i + 1), card.image)
            }
            // Each read card beeps (buildOpenSound).
            assertTrue(run.until { sam.beeps == 2 })
            Constant.OPEN_VOICE = false
            run.sdk.readCardReleaseDestory()
        }
    }
}
