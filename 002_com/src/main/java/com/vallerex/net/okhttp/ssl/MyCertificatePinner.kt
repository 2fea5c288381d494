/*
 * Turns a map of host pattern to pin string into an OkHttp CertificatePinner. An empty map yields
 * a pinner that checks nothing.
 */
package com.vallerex.net.okhttp.ssl

import okhttp3.CertificatePinner

class MyCertificatePinner {

    companion object {
        val init by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { MyCertificatePinner() }
    }

    fun getCertificatePinner(hashMap: HashMap<String, String>): CertificatePinner {
        val builder = CertificatePinner.Builder()
        if (!hashMap.isNullOrEmpty()) {
            for ((key, value) in hashMap.entries) {
                // Builder.add throws on a malformed pin.
                builder.add(
                    key,
                    value
                )
            }
        }
        return builder.build()
    }
}
