package com.vallerex.local.ble.abt

import com.vallerex.cache.SpManager
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.utils.BytesUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.devices.PbocCard
import stub.devices.SppCardReader

/** Cards on the back-clip reader (BLE_ZG_BJ) over SPP: auto scan, then the card's APDUs through the reader. */
@RunWith(RobolectricTestRunner::class)
class BleZgReadTest {
    @Test
    fun bankAndIcCardsAreRead() {
        val run = SppReaderRun(ReadCardType.BLE_ZG_BJ)
        assertEquals("no reader connected", StatusCode.ININ_FAILE.code, run.init())
        val reader = SppCardReader("00:11:22:33:44:88", "A308-ZG", BytesUtils.hexStringToBytes("F40000123456"))
        assertTrue(run.connect(reader))
        assertEquals(StatusCode.ININ_OK.code, run.init())
        assertEquals("F40000123456", SpManager.hardwareNumber)

        val states = mutableListOf<Pair<Int, String?>>()
        assertNull("no card on the reader", run.read(states))
        assertTrue(states.any { it.first == StatusCode.FIND_CARD_FAIL.code })

        reader.lay(BytesUtils.hexStringToBytes("A1B2C3D4"), PbocCard("6228480012345678", "301231", "ZHANG SAN"))
        val bank = run.read()!!
        assertEquals(StatusCode.CARD_BANK.code, bank.first)
        assertEquals("6228480012345678", JSONObject(bank.second).getString("cardNo"))
        reader.lay(BytesUtils.hexStringToBytes("04A1B2C3D4E5F6"), null)
        assertEquals(StatusCode.CARD_IC.code to "04A1B2C3D4E5F6", run.read())
    }
}
