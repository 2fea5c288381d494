package app.idcard.socket

import com.vallerex.cache.SpManager
import com.vallerex.listener.SocketDataListener
import com.vallerex.readcard.ReadCardManager
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.decoder.DecodingServer
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

/**
 * Login to the decoding server (loopback stand-in) and a request under the token it gives; a refused login is
 * reported to the WeCom group robot (a loopback stand-in).
 */
@RunWith(RobolectricTestRunner::class)
class SocketManagerTest {
    private val server = DecodingServer(setOf("app-1"))
    private val alerts = java.util.concurrent.LinkedBlockingQueue<String>()
    private val robot = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/webhook/send") { ex ->
            alerts.add(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val out = """{"errcode":0,"errmsg":"ok"}""".toByteArray()
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        start()
    }
    private var connected = 0

    private val listener = object : SocketDataListener {
        override fun onSocketOK() { connected++ }
        override fun onSocketError(code: Int) {}
        override fun onSocketWriteError() {}
        override fun onSocketReadError() {}
    }

    @After
    fun stop() {
        SocketManager.closeSocket()
        server.close()
        robot.stop(0)
    }

    private fun login(appId: String): Pair<Boolean, String> {
        ReadCardManager.builder(RuntimeEnvironment.getApplication())
            .buildAppId(appId, "key-1", "secret-1")
            .buildIpAndPort("127.0.0.1", server.port)
            .buildQyWxGroupUrl("http://127.0.0.1:${robot.address.port}/webhook/send", "")
        SocketManager.connect(listener)
        SocketManager.sendMessage(ReaderRequestBuilder.buildLoginJson("device-1"))
        return SocketManager.login()
    }

    @Test
    fun loginGivesTokenThatLaterRequestsCarry() {
        val (ok, token) = login("app-1")
        assertTrue(ok)
        assertEquals(token, SpManager.token)
        SocketManager.sendMessage(JSONObject().put("type", "dataCmd").put("token", token).put("uid", "u1").toString())
        val reply = SocketManager.socketReadMsg("data")!!
        assertTrue(reply.success)

        SocketManager.sendMessage(JSONObject().put("type", "dataCmd").put("token", "old").toString())
        assertEquals("token已过期", SocketManager.socketReadMsg("data")!!.msg)

        val refused = login("app-2")
        assertFalse(refused.first)
        assertEquals("appId无效", refused.second)
        var alert: String? = null
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            alert = alerts.poll(100, TimeUnit.MILLISECONDS) ?: continue
            break
        }
        assertTrue(alert!!.contains("APPID") && alert.contains("app-2") && alert.contains("appId无效"))
        assertEquals(2, connected)
    }

    @Test
    fun aServerSetAgainIsTheOneAReadConnectsTo() {
        val builder = ReadCardManager.builder(RuntimeEnvironment.getApplication())
        listOf(9101, 9102, 9103, 9101).forEach { builder.buildIpAndPort("127.0.0.2", it) }
        // Each read start switches to the highest-ranked server of the pool.
        SocketManager.switchServer(0)
        assertEquals(9101, SpManager.servicePort)
        SocketManager.ipPool.removeAll { it.ip == "127.0.0.2" }
    }
}
