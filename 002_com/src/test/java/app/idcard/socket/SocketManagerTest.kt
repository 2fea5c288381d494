package app.idcard.socket

import com.vallerex.cache.SpManager
import com.vallerex.listener.SocketDataListener
import com.vallerex.readcard.ReadCardManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.decoder.DecodingServer

/** Login to the decoding server (loopback stand-in) and a request under the token it gives. */
@RunWith(RobolectricTestRunner::class)
class SocketManagerTest {
    private val server = DecodingServer(setOf("app-1"))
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
    }

    private fun login(appId: String): Pair<Boolean, String> {
        ReadCardManager.builder(RuntimeEnvironment.getApplication())
            .buildAppId(appId, "key-1", "secret-1")
            .buildIpAndPort("127.0.0.1", server.port)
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
        assertEquals(2, connected)
    }
}
