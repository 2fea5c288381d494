package app.passport.callback2

import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.readcard.SerialReaderRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.devices.MultiSamModule
import stub.devices.PtyLink
import stub.devices.SamModule

/** SAM_SERIALPORT_Multid: ID cards read by a multi-card SAM module over a pseudo-terminal, through ReadCardManager. */
@RunWith(RobolectricTestRunner::class)
class SamMultiSerialReadTest {
    @Test
    fun idCardsOnTheModuleAreRead() {
        MultiSamModule(PtyLink()).use { sam ->
            val run = SerialReaderRun(ReadCardType.SAM_SERIALPORT_Multid, sam.link.path)
            assertEquals(listOf("init ${StatusCode.ININ_OK.code}"), run.events)
            run.start()
            // No card on the module: the card-type probe finds none and nothing but the search start is reported.
            assertFalse(run.events.toString(), run.until(2) { run.events.drop(1).any { it != "state ${StatusCode.FIND_CARD_START.code}" } })
            sam.lay(SamModule.IdCard("王五", "1", "01", "19800202", "广州市越秀区", "440104198002021234", "越秀分局", "20100101", "20300101", null))
            assertTrue(run.events.toString(), run.until { run.cards.isNotEmpty() })
            sam.lay(SamModule.IdCard("赵六", "2", "03", "19751111", "成都市锦江区", "510104197511112345", "锦江分局", "20180101", "20380101", null))
            assertTrue(run.events.toString(), run.until { run.cards.size == 2 })
            val (first, second) = run.cards
            assertEquals(listOf("王五", "男", "汉", "440104198002021234"), listOf(first.name, first.sex, first.nation, first.id))
            assertEquals(listOf("赵六", "女", "回", "20380101"), listOf(second.name, second.sex, second.nation, second.endDate))
            assertTrue(run.events.contains("state ${StatusCode.READCARD_SUCCESS.code}"))
            run.sdk.readCardStop()
            run.sdk.readCardReleaseDestory()
        }
    }
}
