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
import stub.devices.PtyLink
import stub.devices.SamModule

/** SAM_SERIALPORT_Multid: ID cards found by the multi-card SAM module's card-type probe and read over a pseudo-terminal, through ReadCardManager. */
@RunWith(RobolectricTestRunner::class)
class SamSerialMultidReadTest {
    @Test
    fun idCardsOnTheModuleAreRead() {
        SamModule(PtyLink(), "SAM-0001").use { sam ->
            val run = SerialReaderRun(ReadCardType.SAM_SERIALPORT_Multid, sam.link.path)
            assertEquals(listOf("init ${StatusCode.ININ_OK.code}"), run.events)
            run.start()
            // No card on the module: the polls find none and report nothing.
            assertFalse(run.events.toString(), run.until(2) { run.events.drop(1).any { it != "state ${StatusCode.FIND_CARD_START.code}" } })
            sam.lay(SamModule.IdCard("张三", "1", "01", "19900101", "北京市东城区", "110101199001011234", "东城分局", "20200101", "20400101", null))
            assertTrue(run.until { run.cards.isNotEmpty() })
            sam.lay(SamModule.IdCard("李四", "2", "03", "19851231", "上海市黄浦区", "310101198512312345", "黄浦分局", "20150101", "20350101", null))
            assertTrue(run.until { run.cards.size == 2 })
            val (first, second) = run.cards
            assertEquals(listOf("张三", "男", "汉", "北京市东城区"), listOf(first.name, first.sex, first.nation, first.address))
            assertEquals(listOf("李四", "女", "回", "20350101"), listOf(second.name, second.sex, second.nation, second.endDate))
            assertTrue(run.events.contains("state ${StatusCode.READCARD_SUCCESS.code}"))
            run.sdk.readCardStop()
            run.sdk.readCardReleaseDestory()
        }
    }
}
