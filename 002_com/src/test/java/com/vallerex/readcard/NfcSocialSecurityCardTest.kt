package com.vallerex.readcard

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.os.Looper
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.BytesUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowNfcAdapter

/** A social-security card read over NFC (IsoDep, its application and file EF05) through ReadCardManager. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NfcSocialSecurityCardTest.SocialCard::class])
class NfcSocialSecurityCardTest {
    /** Every IsoDep is the card of [records]: the application, EF05 and its records; none when [records] is empty. */
    @Implements(IsoDep::class)
    class SocialCard : ShadowIsoDep() {
        @Implementation
        override fun transceive(data: ByteArray): ByteArray {
            val apdu = BytesUtils.bytesToHexString(data)
            val record = records[apdu.removePrefix("00B2").take(2).toIntOrNull(16)]
            return BytesUtils.hexStringToBytes(when {
                records.isEmpty() -> "6A82"
                apdu == "00A404000F7378312E73682EC9E7BBE1B1A3D5CF" || apdu == "00A4020002EF05" -> "9000"
                apdu.startsWith("00B2") && record != null -> "%02X%02X".format(apdu.substring(4, 6).toInt(16), record.length / 2) + record + "9000"
                else -> "6A83"
            })
        }

        @Implementation
        protected fun getHistoricalBytes(): ByteArray = BytesUtils.hexStringToBytes("0086A00131333030303030303031")
    }

    companion object {
        var records = mapOf<Int, String>()
        fun ascii(s: String) = BytesUtils.bytesToHexString(s.toByteArray())
    }

    private fun read(): Pair<Int, String>? {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        ReadCardManager.init(app)
        val sdk = ReadCardManager.builder(app).buildReadCardType(ReadCardType.NFC)
            .buildEnableCardScanType(EnableCardScanType.CARD_SB).buildCreate()
        sdk.readCardInit(object : InitListener {
            override fun onResponse(code: Int, msg: String) {}
        })
        var result: Pair<Int, String>? = null
        val tag = Tag.createMockTag(byteArrayOf(0x5A, 2, 3, 4), intArrayOf(3), arrayOf(Bundle()), 0L)
        sdk.readCardStart(tag, object : ReadCardListener {
            override fun onReadCardState(state: Int, message: String?) {}
            override fun onReadICCardSuccess(ic: String, type: Int) {
                result = type to ic
            }
        })
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (result != null) return result
            Thread.sleep(20)
        }
        return result
    }

    @Test
    fun socialSecurityCardDetailsAreReported() {
        records = mapOf(1 to "86000000123456789012", 2 to ascii("3"), 3 to ascii("3.0"), 5 to "20200101",
            6 to "20300101", 7 to ascii("A12345678"))
        var (type, json) = read()!!
        assertEquals(StatusCode.CARD_SB.code, type)
        val info = JSONObject(json)
        assertEquals("A12345678", info.getString("cardNum"))
        assertEquals("20300101", info.getString("endTime"))
        assertEquals("86A00131333030303030303031", info.getString("atrNum"))
        // a second card, whose file lacks the card number record
        records = mapOf(1 to "86000000999999999999", 2 to ascii("1"))
        json = read()!!.second
        assertEquals("86000000999999999999", JSONObject(json).getString("identifier"))
        assertEquals(false, JSONObject(json).has("cardNum"))
        // a card without the social-security application: only its UID is reported, as a plain IC card
        records = emptyMap()
        assertEquals(StatusCode.CARD_IC.code to "5A020304", read())
    }
}
