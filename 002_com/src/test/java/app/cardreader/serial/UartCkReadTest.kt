package app.cardreader.serial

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
import stub.devices.CkReader
import stub.devices.PtyLink

/** UART_CK: cards other than ID cards, pushed by the reader board over a pseudo-terminal, through ReadCardManager. */
@RunWith(RobolectricTestRunner::class)
class UartCkReadTest {
    @Test
    fun cardsInTheFieldAreHandedToTheApp() {
        CkReader(PtyLink()).use { ck ->
            val run = SerialReaderRun(ReadCardType.UART_CK, ck.link.path)
            assertEquals(listOf("init ${StatusCode.ININ_OK.code}"), run.events)
            val looking = "state ${StatusCode.FIND_CARD_START.code}"
            val found = "state ${StatusCode.FIND_CARD_SUCCESS.code}"
            run.start()
            // No card in the field: the reader keeps looking.
            assertFalse(run.until(1) { run.events.contains(found) })
            assertTrue(run.events.contains(looking))
            ck.cardIn(BytesUtils.hexStringToBytes("0400A1B2C3D4E5F6"))
            assertTrue(run.until { run.events.any { it.startsWith("found") } })
            run.start()
            assertTrue(run.until { run.events.count { it == looking } == 2 })
            ck.cardIn(BytesUtils.hexStringToBytes("0800112233445566"))
            assertTrue(run.until { run.events.count { it.startsWith("found") } == 2 })
            assertEquals(listOf("found 200000080400A1B2C3D4E5F6E403", "found 2000000808001122334455668803"),
                run.events.filter { it.startsWith("found") })
            run.sdk.readCardReleaseDestory()
        }
    }
}
