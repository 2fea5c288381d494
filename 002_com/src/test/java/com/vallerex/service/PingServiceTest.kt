package com.vallerex.service

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import app.idcard.socket.SocketManager
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.readcard.ReadCardManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNfcAdapter
import java.time.Duration

/** PingService, started by a successful readCardInit with the ping check on, pings the server pool every pass. */
@RunWith(RobolectricTestRunner::class)
class PingServiceTest {
    private fun pings(): List<String> = ShadowLog.getLogsForTag("morse").map { it.msg }

    private fun waitForPings(n: Int, tries: Int = 200): List<String> {
        repeat(tries) {
            if (pings().size >= n) return pings()
            Thread.sleep(25)
        }
        return pings()
    }

    @Test
    fun poolIsPingedEachPassUntilTheServiceStops() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        ReadCardManager.init(app)
        // The standby entry with port 0 is no server: the pool leaves it out.
        val sdk = ReadCardManager.builder(app).buildReadCardType(ReadCardType.NFC).buildIpAndPort("127.0.0.1", 7000)
            .buildStandbyIpAndPort("127.0.0.1", 7001).buildStandbyIpAndPort("127.0.0.1", 0)
            .buildPingNetHeartbeat(true, 10_000).buildCreate()
        var init = -1
        sdk.readCardInit(object : InitListener {
            override fun onResponse(code: Int, msg: String) { init = code }
        })
        assertEquals(StatusCode.ININ_OK.code, init)
        assertEquals(listOf(7000, 7001), SocketManager.ipPool.map { it.port })

        val ping = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == PingService::class.java.name }
        val service = Robolectric.buildService(PingService::class.java, ping).create().startCommand(0, 1)
        assertEquals(List(2) { "127.0.0.1 pingNet Success" }, waitForPings(2))
        // The next pass comes after the gap, which is at least 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertEquals(2, waitForPings(3, 40).size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(4, waitForPings(4).size)
        service.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(4, waitForPings(5, 40).size)
    }
}
