package app.card.reader2

import app.idcard.socket.SocketManager
import com.vallerex.constants.Constant
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.readcard.SerialReaderRun
import com.vallerex.utils.BytesUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.decoder.DecodingServer
import stub.devices.DkReader
import stub.devices.PtyLink

/**
 * SERIALPORT_DK: cards the reader board reports over a pseudo-terminal, through ReadCardManager; an IC card by its
 * UID, ID cards read through the board and decoded by the loopback decoding server.
 */
@RunWith(RobolectricTestRunner::class)
class SerialDkReadTest {
    private val server = DecodingServer(setOf("app-1"))

    @After
    fun stop() {
        SocketManager.closeSocket()
        server.close()
        Constant.enableCardScanType.clear()
    }

    @Test
    fun cardsInTheFieldAreRead() {
        DkReader(PtyLink()).use { reader ->
            val run = SerialReaderRun(ReadCardType.SERIALPORT_DK, reader.link.path) {
                it.buildAppId("app-1", "key-1", "secret-1").buildIpAndPort("127.0.0.1", server.port)
            }
            assertEquals(listOf("init ${StatusCode.ININ_OK.code}"), run.events)
            val looking = "state ${StatusCode.FIND_CARD_START.code}"
            run.start()
            // No card in the field: the reader keeps looking.
            assertFalse(run.until(1) { run.events.any { it.startsWith("ic") } })
            assertTrue(run.events.contains(looking))
            reader.cardIn(BytesUtils.hexStringToBytes("1A2B3C4D"))
            assertTrue(run.until { run.events.any { it.startsWith("ic") } })
            assertEquals("ic ${StatusCode.CARD_IC.code} 1A2B3C4D", run.events.first { it.startsWith("ic") })
            assertTrue(run.until { run.events.count { it == looking } == 2 })
            reader.cardIn(SerialReaderRun.idCard(3, "王五", "1", "01", "19700615", "广州市天河区某路3号", "440106197006150011", "广州市公安局天河分局", "20100101", "20300101"))
            assertTrue(run.events.toString(), run.until(20) { run.cards.size == 1 })
            assertTrue(run.until { run.events.count { it == looking } == 3 })
            reader.cardIn(SerialReaderRun.idCard(4, "赵六", "2", "01", "20000229", "成都市武侯区某街4号", "510107200002290022", "成都市公安局武侯分局", "20210101", "20310101"))
            assertTrue(run.events.toString(), run.until(20) { run.cards.size == 2 })
            val (first, second) = run.cards
            assertEquals("王五/男/440106197006150011/广州市天河区某路3号", "${first.name}/${first.sex}/${first.id}/${first.address}")
            assertEquals("赵六/女/20000229/510107200002290022/20310101", "${second.name}/${second.sex}/${second.birthday}/${second.id}/${second.endDate}")
            run.sdk.readCardReleaseDestory()
        }
    }

    @Test
    fun lctCardIsReportedByItsNumberAndType() {
        DkReader(PtyLink()).use { reader ->
            val run = SerialReaderRun(ReadCardType.SERIALPORT_DK, reader.link.path) {
                it.buildEnableCardScanType(EnableCardScanType.CARD_LCT)
            }
            assertEquals(listOf("init ${StatusCode.ININ_OK.code}"), run.events)
            val looking = "state ${StatusCode.FIND_CARD_START.code}"
            val found = "state ${StatusCode.FIND_CARD_SUCCESS.code}"
            val failed = "state ${StatusCode.READCARD_FAILE.code}"
            run.start()
            // The card's data the board sends after the report: its number (bytes 8 to 15) 3104660400012345, type 6604.
            val cardData = BytesUtils.hexStringToBytes("AA1700" + "0000000000000000" + "3104660400012345" + "00000000")
            // The reader takes the data only while it waits for it (100 ms): a card whose data came too late is laid again.
            for (attempt in 1..5) {
                assertTrue(run.until { run.events.count { it == looking } == attempt })
                val (f, n) = run.events.count { it == found } to run.events.count { it == failed }
                reader.link.send(BytesUtils.hexStringToBytes("AA06010412345678"))
                assertTrue(run.until { run.events.count { it == found } > f })
                reader.link.send(cardData)
                assertTrue(run.until { run.events.any { it.startsWith("ic") } || run.events.count { it == failed } > n })
                if (run.events.any { it.startsWith("ic") }) break
            }
            assertEquals(run.messages.toString(), "ic ${StatusCode.CARD_LCT_STUDENT.code} 3104660400012345", run.events.firstOrNull { it.startsWith("ic") })
            run.sdk.readCardReleaseDestory()
        }
    }
}
