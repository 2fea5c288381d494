/*
 * Resolves a hostname on a new thread and waits at most the configured time, so a hanging system
 * lookup cannot stall OkHttp.
 */
package com.vallerex.net.okhttp

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

import okhttp3.Dns

class DnsTimeOut(private val timeout: Long, private val timeUnit: TimeUnit) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        try {
            val task = FutureTask {
                return@FutureTask InetAddress.getAllByName(hostname).toList()
            }
            Thread(task).start()
            // FutureTask.get throws TimeoutException when the lookup is slower, and the catch
            // rewraps it as UnknownHostException.
            return task[timeout, timeUnit]
        } catch (e: Exception) {
            val ex = UnknownHostException("Unable to resolve host $hostname")
            ex.initCause(e)
            throw ex
        }
    }
}
