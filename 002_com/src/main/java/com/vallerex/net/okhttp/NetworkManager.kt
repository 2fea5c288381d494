/*
 * Keeps one shared OkHttp client, keyed by the hash of the current pin map, and sends JSON POST
 * requests through it synchronously. setCertificatePinner swaps in a new client whenever the pins
 * change, and postSync reads whichever client is current.
 */
package com.vallerex.net.okhttp

import com.vallerex.net.okhttp.ssl.MyCertificatePinner
import com.vallerex.utils.LogUtils

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.CertificatePinner
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class NetworkManager private constructor() {

    companion object {
        val init by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { NetworkManager() }

    }

    private val tag = "Okhttp"

    private val clients: ConcurrentHashMap<Int, OkHttpClient> = ConcurrentHashMap()

    private val currentKey = AtomicInteger(0)

    init {
        // Builds an unpinned client at construction, so postSync finds a client before any pins
        // are set.
        setCertificatePinner(hashMapOf())
    }

    @Synchronized
    fun setCertificatePinner(hashMap: HashMap<String, String>) {
        // Clearing first leaves at most one client in the map, and @Synchronized keeps two
        // rebuilds from interleaving.
        clients.clear()
        currentKey.set(hashMap.hashCode())
        val certificatePinner = MyCertificatePinner.init.getCertificatePinner(hashMap)
        clients[currentKey.get()] = createClient(certificatePinner)
    }

    //post同步请求
    fun postSync(url: String, jsonBody: String): String {
        try {
            var client = clients[currentKey.get()]
            if (null == client) {
                // When no entry matches the key even under the lock, an unpinned client is built
                // for this call only.
                client = synchronized(this) { clients[currentKey.get()] }
                    ?: createClient(CertificatePinner.DEFAULT)
            }
            val response = client?.newCall(
                Request.Builder().url(url)
                    .post(RequestBody.create(MediaType.parse("application/json"), jsonBody)).build()
            )?.execute() ?: return ""
            // Non-2xx status, a null body and any exception all return "", so callers cannot tell
            // a failure from an empty body.
            if (!response.isSuccessful) {
                response.close()
                return ""
            }
            return response.body()?.string() ?: ""
        } catch (e: Exception) {
            LogUtils.e(tag, e.message)
        }
        return ""
    }

    private fun createClient(certificatePinner: CertificatePinner): OkHttpClient {
        val okhttpBuilder = OkHttpClient.Builder()
        okhttpBuilder.certificatePinner(certificatePinner)
        // These are 5 s connect, write and read limits, alongside a 1 s DNS limit, with no retry.
        okhttpBuilder.connectTimeout(5 * 1000, TimeUnit.MILLISECONDS)
        okhttpBuilder.writeTimeout(5 * 1000, TimeUnit.MILLISECONDS)
        okhttpBuilder.readTimeout(5 * 1000, TimeUnit.MILLISECONDS)
        okhttpBuilder.retryOnConnectionFailure(false)
        okhttpBuilder.dns(DnsTimeOut(1 * 1000L, TimeUnit.MILLISECONDS))
        return okhttpBuilder.build()
    }
}
