package autoupgrade.init

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.UpgraderListener
import com.vallerex.readcard.ReadCardManager
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.devices.UsbReaderConnection
import stub.devices.UsbSamModule
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList

/** SAM firmware upgrade pushed to the SDK: download from a loopback HTTP server, then A0 01 frames to the USB SAM module. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbReaderConnection::class])
class AutoGradeReaderTest {
    @Test
    fun downloadedFirmwareReachesTheSamModule() {
        val app = RuntimeEnvironment.getApplication()
        val files = mapOf("/sam/v2.bin" to ByteArray(1000).also { Random(2).nextBytes(it) },
            "/sam/v3.bin" to ByteArray(480).also { Random(3).nextBytes(it) })
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/sam/") { ex ->
            val body = files[ex.requestURI.path]
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        http.start()
        var noisyLine = false
        val sam = object : UsbSamModule(1024, 50010, "SAM-0004") {
            // a noisy line damages the check byte of each frame, so the module refuses it (status 10)
            override fun fromHost(data: ByteArray) =
                super.fromHost(if (noisyLine) data.copyOf().also { it[it.lastIndex] = (it.last() + 1).toByte() } else data)
        }
        sam.plugIn(app, true)
        ReadCardManager.init(app)
        val sdk = ReadCardManager.builder(app).buildReadCardType(ReadCardType.SAM_USB).buildCreate()
        val events = CopyOnWriteArrayList<String>()
        sdk.autoUpgradeListener(object : UpgraderListener {
            override fun startUpgrader() {}
            override fun progress(sec: Int, total: Int) {
                events.add("$total/$sec")
            }

            override fun complete(success: Boolean, reason: String) {
                events.add(if (success) "complete" else "failed")
            }
        })
        sdk.readCardInit(object : InitListener {
            override fun onResponse(code: Int, msg: String) {
                assertEquals(StatusCode.ININ_OK.code, code)
            }
        })
        fun push(name: String, waits: Int = 1000): List<String> {
            events.clear()
            val url = "http://127.0.0.1:${http.address.port}/sam/$name"
            AutoGradeReader.getInstance().handlePushMessage(app, JSONObject().put("fileName", name).put("downloadUrl", url).toString())
            repeat(waits) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                if (events.lastOrNull() in setOf("complete", "failed")) return events
                Thread.sleep(10)
            }
            return events
        }
        try {
            // a file name leading out of the download folder is refused before anything is sent
            assertEquals(listOf<String>(), push("../v2.bin", 20))
            assertNull(sam.firmware)

            assertEquals(listOf("1/5", "2/5", "3/5", "4/5", "5/5", "complete"), push("v2.bin"))
            assertArrayEquals(files["/sam/v2.bin"], sam.firmware)
            assertEquals(listOf("1/2", "2/2", "complete"), push("v3.bin"))
            assertArrayEquals(files["/sam/v3.bin"], sam.firmware)
            // the module refuses the upgrade: reported as failed, its firmware kept
            noisyLine = true
            assertEquals(listOf("failed"), push("v2.bin"))
            assertArrayEquals(files["/sam/v3.bin"], sam.firmware)
        } finally {
            http.stop(0)
        }
    }
}
