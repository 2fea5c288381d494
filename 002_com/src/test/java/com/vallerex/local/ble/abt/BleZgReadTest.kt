package com.vallerex.local.ble.abt

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.vallerex.cache.SpManager
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.local.ble.abt.listener.DeviceConStatusListen
import com.vallerex.utils.BytesUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.devices.PbocCard
import stub.devices.SppCardReader
import java.time.Duration
import java.util.UUID

/** Cards on the back-clip reader (BLE_ZG_BJ) over SPP: auto scan, then the card's APDUs through the reader; a reader out of reach is reported on each attempt. */
@RunWith(RobolectricTestRunner::class)
class BleZgReadTest {
    /** ChannelInstance keeps its receiver in statics: each test's goes with its application. */
    @After
    fun disconnect() = ChannelInstance.disConnectBtDevice()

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

    @Test
    fun eachFailedConnectionIsReported() {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77")
        // The reader is out of reach: its serial-port link does not open.
        device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).close()
        var failures = 0
        val listener = object : DeviceConStatusListen {
            override fun connecting() {}
            override fun connected() {}
            override fun onDisconnect() {
                failures++
            }
        }
        for (attempt in 1..6) {
            ChannelInstance.initDevice(device, RuntimeEnvironment.getApplication(), listener)
            repeat(100) { if (failures < attempt) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) } }
            assertEquals("attempt $attempt", attempt, failures)
        }
    }
}
