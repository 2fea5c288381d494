package app.sam.serial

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

/** SAM_301_SERIALPORT_NET: the SAM 301 module over a pseudo-terminal (Sam301SocketReader), through ReadCardManager. */
@RunWith(RobolectricTestRunner::class)
class Sam301SerialReadTest {
    @Test
    fun idCardsOnTheModuleAreRead() {
        SamModule(PtyLink(), "SAM-0301").use { sam ->
            val run = SerialReaderRun(ReadCardType.SAM_301_SERIALPORT_NET, sam.link.path)
            assertEquals(listOf("init ${StatusCode.ININ_OK.code}"), run.events)
            assertTrue(run.initMessage, run.initMessage.contains("SN:SAM-0301"))
            // No card on the module: the read fails after its finds.
            run.start()
            assertTrue(run.events.toString(), run.until { run.events.contains("state ${StatusCode.READCARD_FAILE.code}") })
            sam.lay(SamModule.IdCard("孙七", "1", "02", "19920303", "杭州市西湖区", "330106199203030017", "西湖分局", "20120101", "20320101", null))
            run.start()
            assertTrue(run.events.toString(), run.until { run.cards.size == 1 })
            sam.lay(SamModule.IdCard("周八", "2", "01", "19881010", "南京市鼓楼区", "320106198810100028", "鼓楼分局", "20190101", "20390101", null))
            run.start()
            assertTrue(run.events.toString(), run.until { run.cards.size == 2 })
            val (first, second) = run.cards
            assertEquals(listOf("孙七", "蒙古", "330106199203030017"), listOf(first.name, first.nation, first.id))
            assertEquals(listOf("周八", "女", "南京市鼓楼区"), listOf(second.name, second.sex, second.address))
            run.sdk.readCardReleaseDestory()
        }
    }
}
