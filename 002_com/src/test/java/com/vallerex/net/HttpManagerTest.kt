package com.vallerex.net

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** Webhook alerts (DingTalk) posted to a loopback stand-in of the group robot. */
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
        server.start()
    }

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
}
