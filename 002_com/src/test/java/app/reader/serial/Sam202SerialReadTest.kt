package app.reader.serial

import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.readcard.SerialReaderRun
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
    @Test
    fun idCardsOnTheModuleAreRead() {
        SamModule(PtyLink(), "SAM-0202").use { sam ->
            val run = SerialReaderRun(ReadCardType.SAM_202_SERIALPORT, sam.link.path)
            assertEquals(listOf("init ${StatusCode.ININ_OK.code}"), run.events)
            assertTrue(run.initMessage, run.initMessage.contains("SN:SAM-0202"))
            // No card on the module: the read fails after its finds.
            run.start()
            assertTrue(run.events.toString(), run.until { run.events.contains("state ${StatusCode.READCARD_FAILE.code}") })
            sam.lay(SamModule.IdCard("王五", "1", "01", "19700615", "广州市天河区", "440106197006150011", "天河分局", "20100101", "20300101", null))
            run.start()
            assertTrue(run.until { run.cards.size == 1 })
            sam.lay(SamModule.IdCard("赵六", "2", "01", "20000229", "成都市武侯区", "510107200002290022", "武侯分局", "20210101", "20310101", null))
            run.start()
            assertTrue(run.until { run.cards.size == 2 })
            val (first, second) = run.cards
            assertEquals(listOf("王五", "440106197006150011", "广州市天河区"), listOf(first.name, first.id, first.address))
            assertEquals(listOf("赵六", "女", "20000229"), listOf(second.name, second.sex, second.birthday))
            run.sdk.readCardReleaseDestory()
        }
    }
}
