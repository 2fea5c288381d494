package com.vallerex.local.ble.abt

import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.utils.BytesUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.decoder.DecodingServer
import stub.devices.IdCardEmulator
import stub.devices.SppCardReader

/**
 * ID cards on the classic-Bluetooth readers: the decoding server authenticates each card through the reader (ZG:
 * APDUs passed through; FX: the reader's own 06/07/08 commands) and decodes it; a forged card is refused.
 */
@RunWith(RobolectricTestRunner::class)
abstract class BleIdCardReadTest(private val type: ReadCardType, private val address: String, private val name: String) {
    private fun idCard(n: Int, name: String, id: String, forged: Boolean = false): IdCardEmulator {
        val dn = ByteArray(32) { (n * 31 + it).toByte() }
        val key = DecodingServer.cardKey(if (forged) dn.reversedArray() else dn)
        return IdCardEmulator(ByteArray(8) { (n + it).toByte() }, dn, key,
            arrayOf(name, "1", "01", "19900101", "北京市东城区某街${n}号", id, "北京市公安局东城分局", "20200101", "20400101"),
            ByteArray(1024) { (n * it + 1).toByte() }, null)
    }

    @Test
    fun idCardsAreDecodedAndAForgedCardIsRefused() {
        val server = DecodingServer(setOf("app-1"))
        val run = SppReaderRun(type, server.port)
        val reader = SppCardReader(address, name, BytesUtils.hexStringToBytes("F40000123457"))
        assertTrue(run.connect(reader))
        assertEquals(StatusCode.ININ_OK.code, run.init())

        reader.layIdCard(idCard(1, "张三", "11010119900101001X"))
        assertEquals(0 to "张三 11010119900101001X", run.read())
        reader.layIdCard(idCard(2, "李四", "310101198512310028"))
        assertEquals(0 to "李四 310101198512310028", run.read())
        val states = mutableListOf<Pair<Int, String?>>()
        reader.layIdCard(idCard(3, "王五", "440305200002021111", forged = true))
        assertNull(run.read(states))
        assertTrue(states.toString(), states.any { it.second?.contains("卡片认证失败") == true })
    }
}

/** Each reader in a JVM of its own: ChannelInstance keeps its receiver and channel in statics. */
class BleZgIdCardReadTest : BleIdCardReadTest(ReadCardType.BLE_ZG_BJ, "00:11:22:33:44:AA", "A308-ZG")

class BleFxYlIdCardReadTest : BleIdCardReadTest(ReadCardType.BLE_FX_YL, "00:11:22:33:44:CC", "ST-FX")
