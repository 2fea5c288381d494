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
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.BytesUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowNfcAdapter

/** A bank card read over NFC (IsoDep, PBOC) through ReadCardManager's own entry points. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NfcBankCardReadTest.BankCard::class])
class NfcBankCardReadTest {
    /** Every IsoDep talks to the bank card [card] holds: one response per command. */
    @Implements(IsoDep::class)
    class BankCard : ShadowIsoDep() {
        @Implementation
        override fun transceive(data: ByteArray): ByteArray = BytesUtils.hexStringToBytes(card(BytesUtils.bytesToHexString(data)))
    }

    companion object {
        var pan = "6228480012345678"

        fun card(apdu: String): String = when {
            apdu.startsWith("00A404000E325041592E5359532E4444463031") ->
                "6F23840E325041592E5359532E4444463031A511BF0C0E610C4F07A00000033301018701019000"
            apdu.startsWith("00A4040007A0000003330101") -> "6F108407A0000003330101A5055F2D027A689000"
            apdu == "00B2010C00" -> {
                val number = if (pan.length % 2 == 1) pan + "F" else pan
                val body = "5A" + "%02X".format(number.length / 2) + number + "5F2403301231"
                "70" + "%02X".format(body.length / 2) + body + "9000"
            }
            else -> "6A83"
        }
    }

    private fun read(): List<Pair<Int, String>> {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        ReadCardManager.init(app)
        val sdk = ReadCardManager.builder(app).buildReadCardType(ReadCardType.NFC)
            .buildEnableCardScanType(EnableCardScanType.CARD_BANK).buildCreate()
        val events = mutableListOf<Pair<Int, String>>()
        sdk.readCardInit(object : com.vallerex.listener.InitListener {
            override fun onResponse(code: Int, msg: String) {
                events.add(code to "init")
            }
        })
        val tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(3), arrayOf(Bundle()), 0L)
        sdk.readCardStart(tag, object : ReadCardListener {
            override fun onReadCardState(state: Int, message: String?) {}
            override fun onReadICCardSuccess(ic: String, type: Int) {
                events.add(type to JSONObject(ic).getString("cardNo"))
            }
        })
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (events.size > 1) return events
            Thread.sleep(20)
        }
        return events
    }

    @Test
    fun bankCardNumberIsReported() {
        assertEquals(listOf(StatusCode.ININ_OK.code to "init", StatusCode.CARD_BANK.code to pan), read())
        pan = "6217000010001234567"
        assertEquals(StatusCode.CARD_BANK.code to "6217000010001234567", read()[1])
    }

    @Test
    fun aReleasedReaderTakesNoCardUntilItIsInitialisedAgain() {
        read()
        val sdk = ReadCardManager.builder(RuntimeEnvironment.getApplication()).buildCreate()
        sdk.readCardReleaseDestory()
        val events = mutableListOf<Pair<Int, String?>>()
        sdk.readCardStart(Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(3), arrayOf(Bundle()), 0L), object : ReadCardListener {
            override fun onReadCardState(state: Int, message: String?) { events.add(state to message) }
            override fun onReadICCardSuccess(ic: String, type: Int) { events.add(type to ic) }
        })
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(listOf(StatusCode.READCARD_FAILE.code to StatusCode.ININ_FAILE.msg), events)
        assertEquals(StatusCode.CARD_BANK.code to pan, read()[1])
    }
}
