package com.vallerex.utils

import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.zip.GZIPInputStream

object GzipUtils {
    /** Base64 text of gzip-compressed UTF-8 (one line of the decoding server) back to the text. */
    @JvmStatic
    fun uncompress(str: String): String =
        GZIPInputStream(ByteArrayInputStream(Base64.getMimeDecoder().decode(str.trim()))).use {
            String(it.readBytes(), Charsets.UTF_8)
        }
}
