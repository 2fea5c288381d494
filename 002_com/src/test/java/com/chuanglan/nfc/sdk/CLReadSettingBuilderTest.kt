package com.chuanglan.nfc.sdk

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The white-label SDK hands out no read methods without its app ID and auth token. */
@RunWith(RobolectricTestRunner::class)
class CLReadSettingBuilderTest {
    @Test
    fun buildWithoutAuthTokenIsRefused() {
        val context = RuntimeEnvironment.getApplication()
        assertThrows(IllegalStateException::class.java) {
            CLReadCardManager.builder(context).buildAppID("app-1").buildCreate()
        }
        assertThrows(IllegalStateException::class.java) {
            CLReadCardManager.builder(context).buildAuthToken("token-1").buildCreate()
        }
    }
}
