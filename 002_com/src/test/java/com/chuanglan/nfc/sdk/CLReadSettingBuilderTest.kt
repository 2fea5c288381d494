package com.chuanglan.nfc.sdk

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import com.chuanglan.nfc.sdk.enums.CLReadCardType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

/** The white-label SDK: no read methods without app ID and auth token; init reports the NFC state. */
@RunWith(RobolectricTestRunner::class)
class CLReadSettingBuilderTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun buildWithoutAuthTokenIsRefused() {
        assertThrows(IllegalStateException::class.java) {
            CLReadCardManager.builder(app).buildAppID("app-1").buildCreate()
        }
        assertThrows(IllegalStateException::class.java) {
            CLReadCardManager.builder(app).buildAuthToken("token-1").buildCreate()
        }
    }

    @Test
    fun initReportsReadyOnlyWithNfcOn() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        CLReadCardManager.init(app)
        val results = mutableListOf<Int>()
        val method = CLReadCardManager.builder(app).buildAppID("app-1").buildAuthToken("token-1")
            .buildReadCardType(CLReadCardType.NFC_PASSPORT).buildCreate()
        assertTrue(method is CLPassportOutMethod)

        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false)
        method.init { code, _ -> results.add(code) }
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        method.init { code, _ -> results.add(code) }
        assertEquals(listOf(1002, 1001), results)
    }
}
