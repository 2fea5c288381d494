package com.vallerex.autograde

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.vallerex.cache.SpManager
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.readcard.ReadCardManager
import org.eclipse.paho.android.service.MqttService
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNfcAdapter
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.zip.ZipInputStream

/**
 * The MQTT service that a successful readCardInit starts, against Debian's mosquitto on 127.0.0.1: settings pushed on
 * the config topic, the log uploaded on request, the upgrade push handed on to AutoGradeReader, the heartbeat.
 */
@RunWith(RobolectricTestRunner::class)
class CshtMqttServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val brokerPort = ServerSocket(0).use { it.localPort }
    private val brokerConf = File.createTempFile("mosquitto", ".conf").apply {
        writeText("listener $brokerPort 127.0.0.1\nallow_anonymous true\n")
    }
    private fun startBroker() = ProcessBuilder("/usr/sbin/mosquitto", "-c", brokerConf.path).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    private var broker = startBroker()
    /** Requests to the loopback HTTP server: path, then body. */
    private val requests = LinkedBlockingQueue<Pair<String, ByteArray>>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            requests.add(ex.requestURI.path to ex.requestBody.readBytes())
            val reply = "firmware ${ex.requestURI.path}".toByteArray()
            ex.sendResponseHeaders(200, reply.size.toLong())
            ex.responseBody.use { it.write(reply) }
        }
        start()
    }

    @After
    fun stop() {
        broker.destroy()
        http.stop(0)
    }

    private fun waitFor(what: String, check: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun request(path: String): ByteArray {
        var body: ByteArray? = null
        waitFor(path) { body = generateSequence { requests.poll() }.firstOrNull { it.first == path }?.second; body != null }
        return body!!
    }

    private fun subscriptions() = ShadowLog.getLogsForTag("MqttService").count { it.msg.startsWith("订阅成功") }

    /** A successful NFC readCardInit asks for the service, which is run as Android would, bound to Paho's MqttService. */
    private fun startTheService(logDir: String) {
        waitFor("mosquitto") { runCatching { Socket("127.0.0.1", brokerPort).close() }.isSuccess }
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        ReadCardManager.init(app)
        SpManager.mqttIp = "127.0.0.1"
        SpManager.mqttPort = brokerPort
        SpManager.hardwareNumber = "SN0001" // stored by a SAM reader at its init
        val sdk = ReadCardManager.builder(app).buildOpenLog(true, logDir).buildReadCardType(ReadCardType.NFC)
            .buildIpAndPort("127.0.0.1", 7000).buildCreate()
        var init = -1
        sdk.readCardInit(object : InitListener {
            override fun onResponse(code: Int, msg: String) { init = code }
        })
        assertEquals(StatusCode.ININ_OK.code, init)
        // Android runs the services the SDK started; Paho's MqttService is bound as the system would.
        val paho = Robolectric.buildService(MqttService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MqttService::class.java), paho.onBind(Intent()))
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        val mqtt = started.first { it.component?.className == CshtMqttService::class.java.name }
        Robolectric.buildService(CshtMqttService::class.java, mqtt).create().startCommand(0, 1)
    }

    @Test
    fun topicsChangeSettingsUploadTheLogAndHandOnTheUpgrade() {
        // The log upload names a fixed host: the JVM's HTTP proxy setting sends it to the loopback server.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", "${http.address.port}")
        val logDir = File(app.getExternalFilesDir(null), "log").path
        val heartbeats = LinkedBlockingQueue<String>()
        waitFor("mosquitto") { runCatching { Socket("127.0.0.1", brokerPort).close() }.isSuccess }
        val client = MqttClient("tcp://127.0.0.1:$brokerPort", "console", MemoryPersistence())
        client.connect()
        client.subscribe("mqtt/android/sdk/heartbeat/#") { topic, m -> heartbeats.add("$topic ${String(m.payload)}") }
        startTheService(logDir)
        waitFor("subscriptions") { subscriptions() == 3 }
        assertEquals("mqtt/android/sdk/heartbeat/${SpManager.deviceId} ${SpManager.deviceId}", heartbeats.take())

        fun config(json: String) = client.publish("csht/android/readcard/config/SN0001", json.toByteArray(), 2, false)
        config("""{"appid":"app-1","path":"$logDir","ip":"127.0.0.1","port":7001,"standbyIp":"127.0.0.1","openSound":false}""")
        config("""{"appid":"app-2","path":"$logDir","ip":"127.0.0.1","port":7003,"standbyIp":"127.0.0.1"}""")
        config("""{"appid":"","path":"$logDir","ip":"127.0.0.1","port":7002}""") // no app ID: ignored
        waitFor("config") { ShadowLog.getLogsForTag("MqttService").count { it.msg == "收到SDK配置" } == 3 }
        assertEquals("app-2" to 7003, SpManager.appid to SpManager.servicePort)

        client.publish("csht/device/uploadLogFile/SN0001", "upload".toByteArray(), 2, false)
        val upload = request("/Visitor/webapi/file/uploadFile")
        val zipAt = String(upload, Charsets.ISO_8859_1).indexOf("PK\u0003\u0004")
        val zip = ZipInputStream(upload.inputStream(zipAt, upload.size - zipAt))
        assertTrue(zip.nextEntry.name.endsWith(".log"))
        assertTrue(String(zip.readBytes()).contains("订阅成功"))

        client.publish("csht/readcard/autograde/SN0001",
            """{"fileName":"sam.bin","downloadUrl":"http://127.0.0.1:${http.address.port}/fw/sam.bin"}""".toByteArray(), 2, false)
        request("/fw/sam.bin")
        client.disconnect()
    }

    @Test
    fun theServiceConnectsAgainOnceTheRestartedBrokerIsBack() {
        startTheService(File(app.getExternalFilesDir(null), "log").path)
        waitFor("subscriptions") { subscriptions() == 3 }
        broker.destroy()
        broker.waitFor()
        waitFor("the lost connection") { ShadowLog.getLogsForTag("MqttService").any { it.msg.startsWith("connectionLost") } }
        broker = startBroker()
        waitFor("mosquitto again") { runCatching { Socket("127.0.0.1", brokerPort).close() }.isSuccess }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitFor("subscriptions again") { subscriptions() == 6 }
    }
}
