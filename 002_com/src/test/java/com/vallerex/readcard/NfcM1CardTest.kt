package com.vallerex.readcard

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.os.Bundle
import android.os.Looper
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.BytesUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBasicTagTechnology
import org.robolectric.shadows.ShadowNfcAdapter

/** MIFARE Classic (M1) read, write and key change over NFC through ReadCardManager's own M1Card entry point. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NfcM1CardTest.M1Card::class])
class NfcM1CardTest {
    /** A 1K card held in [blocks]: a sector opens to the key A (trailer bytes 0-5) or key B (10-15) it holds; key A reads as zeros. */
    @Implements(MifareClassic::class)
    class M1Card : ShadowBasicTagTechnology() {
        private var open = -1

        private fun auth(sector: Int, key: ByteArray, at: Int): Boolean {
            open = if (blocks[sector * 4 + 3].copyOfRange(at, at + 6).contentEquals(key)) sector else -1
            return open == sector
        }

        @Implementation
        protected fun authenticateSectorWithKeyA(sector: Int, key: ByteArray) = auth(sector, key, 0)

        @Implementation
        protected fun authenticateSectorWithKeyB(sector: Int, key: ByteArray) = auth(sector, key, 10)

        @Implementation
        protected fun readBlock(block: Int): ByteArray =
            if (block / 4 == open) blocks[block].clone().also { if (block % 4 == 3) it.fill(0, 0, 6) } else throw java.io.IOException("not authenticated")

        @Implementation
        protected fun writeBlock(block: Int, data: ByteArray) {
            if (block / 4 != open) throw java.io.IOException("not authenticated")
            blocks[block] = data.clone()
        }
    }

    companion object {
        val blocks = Array(64) { ByteArray(16) }
        fun hex(s: String) = BytesUtils.hexStringToBytes(s)
        const val KEY = "FFFFFFFFFFFF"
    }

    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    private val listener = object : ReadCardListener {
        override fun onReadCardState(state: Int, message: String?) {
            events.add("$state")
        }
        override fun onResultM1Data(data: ByteArray) {
            events.add(BytesUtils.bytesToHexString(data))
        }
    }

    private fun card(uid: Byte, vararg sectors: Pair<Int, String>): Tag {
        for (i in 0 until 16) {
            for (b in 0 until 3) blocks[i * 4 + b] = ByteArray(16)
            blocks[i * 4 + 3] = hex(KEY + "FF078069" + KEY)
        }
        sectors.forEach { (block, data) -> blocks[block] = hex(data) }
        val nfcA = Bundle().apply { putShort("sak", 0x08); putByteArray("atqa", byteArrayOf(4, 0)) }
        return Tag.createMockTag(byteArrayOf(uid, 2, 3, 4), intArrayOf(1, 8), arrayOf(nfcA, Bundle()), 0L)
    }

    /** Sends one M1 command through the SDK and returns what the listener got, in order. */
    private fun send(sdk: ReadCardOutMethod, type: Int, command: String, tag: Tag): List<String> {
        events.clear()
        sdk.M1Card(type, hex(command), listener, tag)
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            val last = events.lastOrNull()
            if (last == "${StatusCode.READCARD_SUCCESS.code}" || last == "${StatusCode.READCARD_FAILE.code}") {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
                return events.toList()
            }
            Thread.sleep(20)
        }
        return events.toList()
    }

    private fun sdk(): ReadCardOutMethod {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        ReadCardManager.init(app)
        val sdk = ReadCardManager.builder(app).buildReadCardType(ReadCardType.NFC_M1).buildCreate()
        var init = -1
        sdk.readCardInit(object : InitListener {
            override fun onResponse(code: Int, msg: String) {
                init = code
            }
        })
        assertEquals(StatusCode.ININ_OK.code, init)
        return sdk
    }

    @Test
    fun blocksAreReadWrittenAndKeysChanged() {
        val sdk = sdk()
        val data = "00112233445566778899AABBCCDDEEFF"
        // card one: block 1 of sector 2 (absolute block 9), read alone, then the whole sector
        var tag = card(1, 9 to data)
        assertEquals(data, send(sdk, 1, "0200${KEY}01", tag).single { it.length > 8 })
        assertEquals("00".repeat(16) + data + "00".repeat(16) + "00".repeat(6) + "FF078069" + KEY,
            send(sdk, 1, "0200$KEY", tag).single { it.length > 8 })
        // card two: a block written with key B, then read back
        tag = card(2)
        val written = send(sdk, 2, "0101${KEY}02CAFE", tag)
        assertEquals(listOf(StatusCode.M1_WRITE_START.code, StatusCode.M1_WRITE_SUCCESS.code, StatusCode.READCARD_SUCCESS.code).map { "$it" }, written)
        assertEquals("CAFE" + "00".repeat(14), BytesUtils.bytesToHexString(blocks[6]))
        // key A of sector 1 changed: key B and the access bytes stay, the old key is refused after
        send(sdk, 3, "0100${KEY}A0A1A2A3A4A5", tag)
        assertEquals("A0A1A2A3A4A5FF078069$KEY", BytesUtils.bytesToHexString(blocks[7]))
        val refused = send(sdk, 1, "0100$KEY", tag)
        assertTrue(refused.contains("${StatusCode.M1_PSW_FAIL.code}"))
        assertEquals("${StatusCode.READCARD_FAILE.code}", refused.last())
        assertEquals("CAFE" + "00".repeat(14), send(sdk, 1, "0100A0A1A2A3A4A502", tag).single { it.length > 8 })
        // key B changed after authenticating with key B: key A does not read back, so the change fails and the trailer stays
        assertEquals("${StatusCode.M1_UPPSW_FAIL.code}", send(sdk, 3, "0101${KEY}B0B1B2B3B4B5", tag).dropLast(1).last())
        assertEquals("A0A1A2A3A4A5FF078069$KEY", BytesUtils.bytesToHexString(blocks[7]))
    }
}
