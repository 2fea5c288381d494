package app.readcard.serial

import app.idcard.socket.SocketManager
import com.vallerex.constants.Constant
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
import stub.devices.PtyLink
import stub.devices.SerialCardBoard

/**
 * SERIALPORT: cards found by the reader board's auto scan over a pseudo-terminal, through ReadCardManager; ID cards
 * authenticated and decoded by the loopback decoding server.
 */
@RunWith(RobolectricTestRunner::class)
class SerialPortReadTest {
    private fun hex(s: String) = BytesUtils.hexStringToBytes(s)
    private val server = DecodingServer(setOf("app-1"))

    @After
    fun stop() {
        SocketManager.closeSocket()
        server.close()
    }

    @Test
    fun icCardsInTheFieldAreRead() {
        SerialCardBoard(PtyLink(), hex("A1B2C3D4E5F6"), hex("0102")).use { board ->
            val run = SerialReaderRun(ReadCardType.SERIALPORT, board.link.path)
            assertTrue(run.until(15) { run.events.isNotEmpty() })
            assertEquals(listOf("init ${StatusCode.ININ_OK.code}"), run.events)
            assertEquals("A1B2C3D4E5F6", Constant.hardwareNumber)
            assertEquals("0102", Constant.firmwareVersion)
            run.start()
            // No card in the field: the board scans and reports nothing.
            assertFalse(run.until(2) { run.events.any { it.startsWith("ic") } })
            assertTrue(run.events.contains("state ${StatusCode.FIND_CARD_START.code}"))
            board.cardIn(hex("1A2B3C4D"))
            assertTrue(run.until { run.events.any { it.startsWith("ic") } })
            board.cardIn(hex("04D5E6F7A1B2C3"))
            assertTrue(run.until { run.events.count { it.startsWith("ic") } == 2 })
            assertEquals(listOf("ic ${StatusCode.CARD_IC.code} 1A2B3C4D", "ic ${StatusCode.CARD_IC.code} 04D5E6F7A1B2C3"),
                run.events.filter { it.startsWith("ic") })
            run.sdk.readCardReleaseDestory()
        }
    }

    @Test
    fun idCardsAreReadThroughTheDecodingServer() {
        SerialCardBoard(PtyLink(), hex("A1B2C3D4E5F6"), hex("0102")).use { board ->
            val run = SerialReaderRun(ReadCardType.SERIALPORT, board.link.path) {
                it.buildAppId("app-1", "key-1", "secret-1").buildIpAndPort("127.0.0.1", server.port)
            }
            assertTrue(run.until(15) { run.events.isNotEmpty() })
            run.start()
            val failed = "state ${StatusCode.READCARD_FAILE.code}"
            // A card swept past the reader is gone before its DN is read: the read fails, nothing is reported.
            board.idCardSweptPast(SerialReaderRun.idCard(3, "王五", "1", "01", "19700101", "某地", "110101197001010011", "某局", "20100101", "20300101"))
            assertTrue(run.events.toString(), run.until(20) { run.events.contains(failed) })
            assertTrue(run.cards.isEmpty())
            board.idCardIn(SerialReaderRun.idCard(1, "张三", "1", "01", "19900101", "北京市东城区某街1号", "11010119900101001X", "北京市公安局东城分局", "20200101", "20400101"))
            assertTrue(run.events.toString(), run.until(20) { run.cards.size == 1 })
            board.idCardIn(SerialReaderRun.idCard(2, "李四", "2", "03", "19851231", "上海市某路2号", "310101198512310028", "上海市公安局", "20150601", "长期"))
            assertTrue(run.events.toString(), run.until(20) { run.cards.size == 2 })
            val (first, second) = run.cards
            assertEquals("张三/男/汉/11010119900101001X/北京市东城区某街1号", "${first.name}/${first.sex}/${first.nation}/${first.id}/${first.address}")
            assertEquals("李四/女/回/310101198512310028/长期", "${second.name}/${second.sex}/${second.nation}/${second.id}/${second.endDate}")
            run.sdk.readCardReleaseDestory()
        }
    }
}
