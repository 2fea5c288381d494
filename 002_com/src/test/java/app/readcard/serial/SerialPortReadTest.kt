package app.readcard.serial

import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.readcard.SerialReaderRun
import com.vallerex.utils.BytesUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.devices.PtyLink
import stub.devices.SerialCardBoard

/** SERIALPORT: IC cards found by the reader board's auto scan over a pseudo-terminal, through ReadCardManager. */
@RunWith(RobolectricTestRunner::class)
class SerialPortReadTest {
    private fun hex(s: String) = BytesUtils.hexStringToBytes(s)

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
}
