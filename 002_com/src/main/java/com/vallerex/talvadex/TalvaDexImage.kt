/*
 * Turns an encoded image into an Android Bitmap, with the decoder chosen by a case-insensitive
 * MIME type match: JPEG 2000 and WSQ use their own decoders, and everything else goes to
 * BitmapFactory. Any exception during decoding returns null.
 */
package com.vallerex.talvadex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.gemalto.jp2.JP2Decoder
import java.io.DataInputStream
import java.io.InputStream
import org.jnbis.internal.WsqDecoder

object TalvaDexImage {

    /**
     * 解码图片(WSQ、JPEG2000)
     */
    fun decodeImage(mimeType: String, inputStream: InputStream?): Bitmap? {
        return try {
            when {
                mimeType.equals("image/jp2", true) ||
                        mimeType.equals("image/jpeg2000", true) -> {
                    JP2Decoder(inputStream).decode()
                }

                mimeType.equals("image/x-wsq", true) -> {
                    inputStream?.let { input ->
                        // WSQ解码
                        val decoder = WsqDecoder()
                        // The stream is read to its end, so the whole image is decoded even
                        // when its bytes arrive in parts.
                        val dis = DataInputStream(input)
                        val bytes = dis.readBytes()
                        val options = decoder.decode(bytes)
                        val intData = IntArray(options.pixels.size)
                        // Each 8-bit grey sample is copied into red, green and blue with full
                        // alpha, e.g. byte -128 becomes 0xFF808080.
                        intData.forEachIndexed { i, _ ->
                            intData[i] = options.pixels[i].toInt() and 0xff or
                                    (options.pixels[i].toInt() and 0xff shl 8) or
                                    (options.pixels[i].toInt() and 0xff shl 16) or
                                    (0xff shl 24)
                        }
                        // The stride equals the width, so rows are read back to back with no
                        // padding.
                        Bitmap.createBitmap(
                            intData,
                            0,
                            options.width,
                            options.width,
                            options.height,
                            Bitmap.Config.ARGB_8888
                        )
                    }
                }

                else -> {
                    BitmapFactory.decodeStream(inputStream)
                }
            }
        } catch (e: Exception) {
            null
        }
    }

}
