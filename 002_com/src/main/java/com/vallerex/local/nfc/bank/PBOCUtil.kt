package com.vallerex.local.nfc.bank

import android.nfc.tech.IsoDep
import com.vallerex.utils.BytesUtils

/**
 * Reads a bank (PBOC/EMV) card: selects the payment application through PPSE (or PSE), then the
 * card number, holder data and transaction log from its records.
 */
class PBOCUtil(private val transceiver: TransceiveApdu) {

    /** The card link: one command APDU in, the response with its status word out. */
    interface TransceiveApdu {
        fun transceive(data: ByteArray): ByteArray?
    }

    constructor(isoDep: IsoDep) : this(object : TransceiveApdu {
        override fun transceive(data: ByteArray): ByteArray? {
            if (!isoDep.isConnected) isoDep.connect()
            return isoDep.transceive(data)
        }
    })

    private var fci: ByteArray = ByteArray(0)

    /** Selects the payment application; 0 on success, -1 when the card has none. */
    fun pbocAppSelect(): Int {
        for (dir in arrayOf("2PAY.SYS.DDF01", "1PAY.SYS.DDF01")) {
            val name = dir.toByteArray()
            val resp = send(byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, name.size.toByte()) + name + 0x00) ?: continue
            val aid = findTag(resp, 0x4F) ?: continue
            val app = send(byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, aid.size.toByte()) + aid + 0x00) ?: continue
            fci = app
            return 0
        }
        return -1
    }

    /** Card number, expiry date, holder name and holder certificate of the selected application. */
    fun pbocCertificateNum(): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        send(BytesUtils.hexStringToBytes("80A8000002830000"))
        for (sfi in 1..10) {
            for (rec in 1..10) {
                val r = send(byteArrayOf(0x00, 0xB2.toByte(), rec.toByte(), ((sfi shl 3) or 4).toByte(), 0x00)) ?: break
                val pan = findTag(r, 0x5A) ?: findTag(r, 0x57)?.let { t ->
                    BytesUtils.hexStringToBytes(BytesUtils.bytesToHexString(t).substringBefore('D'))
                }
                pan?.let { map["cardNo"] = BytesUtils.bytesToHexString(it).trimEnd('F') }
                findTag(r, 0x5F24)?.let { map["expireDate"] = BytesUtils.bytesToHexString(it) }
                findTag(r, 0x5F20)?.let { map["name"] = String(it).trim() }
                findTag(r, 0x9F61)?.let { map["certificateNum"] = String(it).trim() }
                findTag(r, 0x9F62)?.let { map["certificateType"] = BytesUtils.bytesToHexString(it) }
            }
        }
        return map
    }

    /** The transaction log records (tag 9F4D of the application), each as hex. */
    fun pbocGetTransDetail(): List<String> {
        val entry = findTag(fci, 0x9F4D) ?: return emptyList()
        val list = ArrayList<String>()
        for (rec in 1..(entry[1].toInt() and 0xFF)) {
            val r = send(byteArrayOf(0x00, 0xB2.toByte(), rec.toByte(), ((entry[0].toInt() shl 3) or 4).toByte(), 0x00)) ?: break
            list.add(BytesUtils.bytesToHexString(r))
        }
        return list
    }

    /** The response without its status word, or null unless it ends with 90 00. */
    private fun send(apdu: ByteArray): ByteArray? {
        val r = try {
            transceiver.transceive(apdu)
        } catch (e: Exception) {
            null
        } ?: return null
        if (r.size < 2 || r[r.size - 2] != 0x90.toByte() || r[r.size - 1] != 0.toByte()) return null
        return r.copyOfRange(0, r.size - 2)
    }

    /** The value of the first BER-TLV [tag] found in [data], searching constructed values too. */
    private fun findTag(data: ByteArray, tag: Int): ByteArray? {
        var i = 0
        while (i < data.size) {
            var t = data[i].toInt() and 0xFF
            val constructed = t and 0x20 != 0
            i++
            if (t and 0x1F == 0x1F) {
                while (i < data.size) {
                    val b = data[i++].toInt() and 0xFF
                    t = (t shl 8) or b
                    if (b and 0x80 == 0) break
                }
            }
            if (i >= data.size) return null
            var len = data[i++].toInt() and 0xFF
            if (len > 0x80) {
                val n = len and 0x7F
                len = 0
                repeat(n) { len = (len shl 8) or (data[i++].toInt() and 0xFF) }
            }
            if (i + len > data.size) return null
            val value = data.copyOfRange(i, i + len)
            if (t == tag) return value
            if (constructed) findTag(value, tag)?.let { return it }
            i += len
        }
        return null
    }
}
