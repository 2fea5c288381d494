package app.card.reader2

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

/** SERIALPORT_DK: IC cards the reader reports over a pseudo-terminal (AA len 01 01 + UID), through ReadCardManager. */
@RunWith(RobolectricTestRunner::class)
class SerialDkReadTest {
    @Test
    fun icCardsInTheFieldAreRead() {
        PtyLink().use { reader ->
            val run = SerialReaderRun(ReadCardType.SERIALPORT_DK, reader.path)
            assertEquals(listOf("init ${StatusCode.ININ_OK.code}"), run.events)
            run.start()
            // No card in the field: the reader keeps looking.
            assertFalse(run.until(1) { run.events.any { it.startsWith("ic") } })
            assertTrue(run.events.contains("state ${StatusCode.FIND_CARD_START.code}"))
            reader.send(BytesUtils.hexStringToBytes("AA0601011A2B3C4D"))
            assertTrue(run.until { run.events.any { it.startsWith("ic") } })
            reader.send(BytesUtils.hexStringToBytes("AA06010104D5E6F7"))
            assertTrue(run.until { run.events.count { it.startsWith("ic") } == 2 })
            assertEquals(listOf("ic ${StatusCode.CARD_IC.code} 1A2B3C4D", "ic ${StatusCode.CARD_IC.code} 04D5E6F7"),
                run.events.filter { it.startsWith("ic") })
            run.sdk.readCardReleaseDestory()
        }
    }
}
