package app.cardreader.serial

import app.idcard.socket.SocketManager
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
import stub.devices.CkReader
import stub.devices.PtyLink

/**
 * UART_CK: cards pushed by the reader board over a pseudo-terminal, through ReadCardManager; other cards go to
 * the app as pushed, ID cards are read through the board and decoded by the loopback decoding server.
 */
@RunWith(RobolectricTestRunner::class)
class UartCkReadTest {
    private val server = DecodingServer(setOf("app-1"))

    @After
    fun stop() {
        SocketManager.closeSocket()
        server.close()
    }

    @Test
    fun cardsInTheFieldAreRead() {
        CkReader(PtyLink()).use { ck ->
            val run = SerialReaderRun(ReadCardType.UART_CK, ck.link.path) {
                it.buildAppId("app-1", "key-1", "secret-1").buildIpAndPort("127.0.0.1", server.port)
            }
            assertEquals(listOf("init ${StatusCode.ININ_OK.code}"), run.events)
            val looking = "state ${StatusCode.FIND_CARD_START.code}"
            run.start()
            // No card in the field: the reader keeps looking.
            assertFalse(run.until(1) { run.events.contains("state ${StatusCode.FIND_CARD_SUCCESS.code}") })
            assertTrue(run.events.contains(looking))
            ck.cardIn(BytesUtils.hexStringToBytes("0400A1B2C3D4E5F6"))
            assertTrue(run.until { run.events.any { it.startsWith("found") } })
            assertEquals("found 200000080400A1B2C3D4E5F6E403", run.events.first { it.startsWith("found") })
            run.start()
            assertTrue(run.until { run.events.count { it == looking } == 2 })
            ck.cardIn(SerialReaderRun.idCard(1, "张三", "1", "01", "19900101", "北京市东城区某街1号", "11010119900101001X", "北京市公安局东城分局", "20200101", "20400101"))
            assertTrue(run.events.toString(), run.until(20) { run.cards.size == 1 })
            assertTrue(run.until { run.events.count { it == looking } == 3 })
            ck.cardIn(SerialReaderRun.idCard(2, "李四", "2", "03", "19851231", "上海市某路2号", "310101198512310028", "上海市公安局", "20150601", "长期"))
            assertTrue(run.events.toString(), run.until(20) { run.cards.size == 2 })
            val (first, second) = run.cards
            assertEquals("张三/男/汉/11010119900101001X/北京市东城区某街1号", "${first.name}/${first.sex}/${first.nation}/${first.id}/${first.address}")
            assertEquals("李四/女/回/310101198512310028/长期", "${second.name}/${second.sex}/${second.nation}/${second.id}/${second.endDate}")
            run.sdk.readCardReleaseDestory()
        }
    }
}
