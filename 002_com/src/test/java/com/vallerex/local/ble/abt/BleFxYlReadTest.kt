package com.vallerex.local.ble.abt

import android.os.Looper
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.utils.BytesUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.devices.SppCardReader
import java.time.Duration

/** IC cards on the BLE_FX_YL reader over SPP: no ID card (0C), then the IC card's UID (0D), and no failure after it. */
@RunWith(RobolectricTestRunner::class)
class BleFxYlReadTest {
    @Test
    fun icCardsAreRead() {
        val run = SppReaderRun(ReadCardType.BLE_FX_YL)
        val reader = SppCardReader("00:11:22:33:44:99", "ST-FX", BytesUtils.hexStringToBytes("A10000654321"))
        assertTrue(run.connect(reader))
        assertEquals(StatusCode.ININ_OK.code, run.init())

        val states = mutableListOf<Pair<Int, String?>>()
        assertNull("no card on the reader", run.read(states))
        assertTrue(states.any { it.first == StatusCode.READCARD_FAILE.code })

        val icStates = mutableListOf<Pair<Int, String?>>()
        reader.lay(BytesUtils.hexStringToBytes("11223344"), null)
        assertEquals(StatusCode.CARD_IC.code to "11223344", run.read(icStates))
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }
        assertTrue("no failure after the IC card: $icStates", icStates.none { it.first == StatusCode.READCARD_FAILE.code })
        reader.lay(BytesUtils.hexStringToBytes("04556677889900"), null)
        assertEquals(StatusCode.CARD_IC.code to "04556677889900", run.read())
    }
}
