package com.vallerex.net

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/**
 * Webhook alerts (DingTalk) posted to a loopback stand-in of the group robot; the request-id query of an
 * asynchronous read answered by a loopback stand-in of the card cache.
 */
@RunWith(RobolectricTestRunner::class)
class HttpManagerTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val bodies = mutableListOf<String>()
    private var answer = """{"errcode":0,"errmsg":"ok"}"""

    init {
        server.createContext("/robot/send") { ex ->
            bodies.add(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val out = answer.toByteArray()
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        server.createContext("/api/card/cacheInfo") { ex ->
            val requestId = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)).getString("requestId")
            val out = (cached[requestId]?.put("code", "0") ?: JSONObject().put("code", "1").put("msg", "requestId无效"))
                .toString().toByteArray()
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        server.start()
    }

    /** The cards the cache keeps, by request id. */
    private val cached = mapOf(
        "r-1" to JSONObject().put("name", "张三").put("id", "110101199001011234").put("endDate", "20300101"),
        "r-2" to JSONObject().put("name", "李四").put("id", "310101198502023456").put("endDate", "长期"))

    @After
    fun stop() = server.stop(0)

    private fun send(): Pair<Boolean, String> {
        var result: Pair<Boolean, String>? = null
        HttpManager.init.sendMsgToDingDingGroup("读卡告警", "登录失败：凭证获取失败") { ok, msg -> result = ok to msg }
        shadowOf(Looper.getMainLooper()).idle()
        return result!!
    }

    @Test
    fun alertIsPostedAndRobotRepliesAreRead() {
        HttpManager.init.setDingGroupUrl("http://127.0.0.1:${server.address.port}/robot/send")
        assertEquals(true to "", send())
        assertTrue(bodies.single().contains("登录失败：凭证获取失败"))

        answer = """{"errcode":310000,"errmsg":"keywords not in content"}"""
        assertEquals(false to "310000:keywords not in content", send())

        HttpManager.init.setDingGroupUrl("")
        assertEquals(false to "推送地址为空", send())
        assertEquals(2, bodies.size)
    }

    @Test
    fun requestIdQueryGivesTheCardKeptUnderIt() {
        fun query(requestId: String): String {
            var result: String? = null
            HttpManager.init.testRequestId(requestId, "http://127.0.0.1:${server.address.port}/api/card/cacheInfo") { ok, msg, card, _ ->
                result = "$ok $msg ${card?.name} ${card?.id} ${card?.endDate}"
            }
            for (i in 0 until 100) {
                shadowOf(Looper.getMainLooper()).idle()
                if (result != null) break
                Thread.sleep(50)
            }
            return result!!
        }
        assertEquals("true  张三 110101199001011234 20300101", query("r-1"))
        assertEquals("true  李四 310101198502023456 长期", query("r-2"))
        assertEquals("false requestId无效 null null null", query("r-3"))
    }
}
