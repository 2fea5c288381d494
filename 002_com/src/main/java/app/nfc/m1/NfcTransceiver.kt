/*
 * Sends raw command bytes to an NFC tag through Android tag technologies and returns the tag's
 * reply, reporting failures to an optional listener. A shared NfcB handle backs the
 * single-argument call, which also unframes the reply by checking a two-byte footer. The
 * two-argument calls take the tag object directly and pick the exchange by its runtime type.
 * Connections are opened on demand before each exchange and, for NfcB and NfcA, closed right after
 * it.
 */
package app.nfc.m1

import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.os.SystemClock
import com.vallerex.constants.LocalCmd
import com.vallerex.listener.NFCErrorListener
import com.vallerex.utils.LogUtils

object NfcTransceiver {
    /**
     * Tag used by the single-argument transceive; while it is null that call returns null without
     * sending anything.
     */
    var nfcB: NfcB? = null
    /**
     * Receives the exception message, or "nfc error" when it has none, whenever connecting or
     * exchanging throws.
     */
    var errorListener: NFCErrorListener? = null
    /**
     * Returns the reply with its trailer removed, or null when there is no tag, no reply, a reply
     * of two bytes or fewer, or a footer mismatch.
     */
    fun transceive(bytes: ByteArray): ByteArray? {
        val startTime = SystemClock.elapsedRealtime()
        var result: ByteArray? = null
        try {
            nfcB?.let {
                try {
                    if (!it.isConnected) {
                        it.connect()
                    }
                    if (it.isConnected) {
                        result = it.transceive(bytes)
                    }
                } catch (e: Exception) {
                    LogUtils.i(
                        "NfcManager", "nfc APDU异常：" + e.message
                    )
                    errorListener?.onError(e.message ?: "nfc error")

                } finally {
                    // Closing after every exchange means each call connects again.
                    it.close()
                }

            } ?: return null

            val ret = result ?: return null

            if (ret.size <= 2) {
                return null
            }
            // 截取数据
            val body: ByteArray = ret.copyOfRange(0, ret.size - 3)
            // The footer sits in the third- and second-to-last bytes, and the final byte is
            // dropped unchecked. For example, a 5-byte reply [a, b, f0, f1, x] yields [a, b] when
            // f0 and f1 match CMD_Footer, and a 3-byte reply yields an empty array.
            if ((ret[ret.size - 3] != LocalCmd.CMD_Footer[0]) || (ret[ret.size - 2] != LocalCmd.CMD_Footer[1])) {
                return null
            }
            return body
        } catch (e: java.lang.Exception) {
            LogUtils.i("NfcManager", "nfc 异常：" + e.message)
        } finally {
            // 耗时文本在每条路径上都会生成，但不会输出
            val costText = "nfcAPDU读写耗时：" + (SystemClock.elapsedRealtime() - startTime) + "ms"
        }
        return null
    }

    /**
     * Returns the raw, unframed reply, or null for an unsupported type or a failed exchange.
     */
    fun transceive(nfc: Any, bytes: ByteArray): ByteArray? {
        var result: ByteArray? = null
        when (nfc) {
            is NfcA -> {
                try {
                    if (!nfc.isConnected) {
                        nfc.connect()
                    }
                    if (nfc.isConnected) {
                        result = nfc.transceive(bytes)
                    }
                } catch (e: Exception) {
                    LogUtils.i(
                        "NfcManager", "nfc APDU异常：" + e.message
                    )
                    errorListener?.onError(e.message ?: "nfc error")

                } finally {
                    nfc.close()
                }
                return result
            }

            is NfcB -> {
                // With nfc smart-cast to NfcB, overload resolution picks the more specific NfcB
                // overload rather than recursing into this one.
                return transceive(nfc,bytes)
            }

            is IsoDep -> {
                try {
                    if (!nfc.isConnected) {
                        nfc.connect()
                    }
                    if (nfc.isConnected) {
                        result = nfc.transceive(bytes)
                    }
                } catch (e: Exception) {
                    LogUtils.i(
                        "NfcManager", "nfc APDU异常：" + e.message
                    )
                    errorListener?.onError(e.message ?: "nfc error")

                }
            }

            is MifareClassic -> {
                try {
                    if (!nfc.isConnected) {
                        nfc.connect()
                    }
                    if (nfc.isConnected) {
                        result = nfc.transceive(bytes)
                    }
                } catch (e: Exception) {
                    LogUtils.i(
                        "NfcManager", "nfc APDU异常：" + e.message
                    )
                    errorListener?.onError(e.message ?: "nfc error")

                }
            }
        }
        // The IsoDep and MifareClassic branches reach this point, while NfcA returns earlier.
        return result
    }

    /**
     * 通过 NfcB 发送指令，结束后关闭连接
     */
    fun transceive(nfcB: NfcB, cmd: ByteArray): ByteArray? {
        var result:ByteArray? = null
        try {
            if (!nfcB.isConnected) {
                nfcB.connect()
            }
            if (nfcB.isConnected) {
                result = nfcB.transceive(cmd)
                // The reply is returned from inside the try, and the finally block still closes
                // the connection.
                return result
            }
        } catch (e: Exception) {
            LogUtils.i(
                "NfcManager", "nfc APDU异常：" + e.message
            )
            errorListener?.onError(e.message ?: "nfc error")

        } finally {
            nfcB.close()
        }
        return null
    }
}
