/*
 * Renders the front and back faces of a read ID card as two bitmaps and passes both to a
 * ReadCardListener. Both background templates are loaded from the app's external "images"
 * directory. If either template file is missing, the function returns without calling the
 * listener. Each face is decoded, scaled to a fixed size and drawn on Dispatchers.IO. Text is
 * positioned through the (x, y) pairs returned by ReadCardUtils.scaleConversion, and a single
 * Paint is shared across both faces, so every draw block sets its own size, colour and bold flag
 * before drawing.
 */
package com.vallerex.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build

import com.vallerex.bean.IdCardData
import com.vallerex.cache.MmkvManager
import com.vallerex.listener.ReadCardListener

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Two IdCardData values are taken: the id prefix and the photo come from data, while every drawn
 * text field comes from card.
 */
internal suspend fun drawIdCardPhoto(
    card: IdCardData,
    listener: ReadCardListener,
    data: IdCardData
) {
    // Only data.id is checked, and an id starting with this prefix picks tw_back.png over
    // ga_back.png.
    val isTaiwan = data.id.startsWith("830000") // 台湾
    // The !! throws a NullPointerException if the context reference has been cleared or no
    // external files directory is returned.
    val imgBack= MmkvManager.context.get()?.getExternalFilesDir("images")!!
    val pngFiles =File(imgBack.absolutePath+ File.separator+if(isTaiwan)"tw_back.png" else "ga_back.png")
    // Returning here means listener is never notified, so a caller gets no callback at all when a
    // template file is absent.
    if(!pngFiles.exists())return
    val file = File(MmkvManager.context.get()?.getExternalFilesDir("images")!!.absolutePath + File.separator + "id_bef_bg.9.png")
    if(!file.exists())return
    val paint = Paint().apply {
        isAntiAlias = true
        typeface=Typeface.DEFAULT
    }
    val blueNormal= Color.parseColor("#3a9cff")
    val blackColor= Color.parseColor("#000000")
    val bitmap = withContext(Dispatchers.IO) {
        // copy(..., true) gives a mutable ARGB_8888 bitmap, which is then scaled to 396x252
        // without filtering to form the front-face canvas.
        val bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(file.absolutePath).copy(Bitmap.Config.ARGB_8888, true),396,252,false)
        val canvas = Canvas(bitmap)

        // 头像
        data.bitmap?.let { photo ->
            ReadCardUtils.scaleConversion(58f, 8f).let { (x, y) ->
                canvas.drawBitmap(photo, x, y, null)
            }
        }
        // 姓名
        ReadCardUtils.scaleConversion(7f, 8f).let { (x, y) ->
            paint.textSize = 12f
            // Labels use blue at 12f and values use black at 14f, and both are set again in every
            // block because the shared Paint keeps whatever the previous block left.
            paint.color =blueNormal
            canvas.drawText("姓  名", x, y, paint)
        }
        ReadCardUtils.scaleConversion(17f, 8f).let { (x, y) ->
            paint.textSize = 14f
            paint.color = blackColor
            canvas.drawText(card.name, x, y, paint)
        }
        // 性别
        ReadCardUtils.scaleConversion(7f, 14.5f).let { (x, y) ->
            paint.textSize = 12f
            paint.color = blueNormal
            canvas.drawText("性  别", x, y, paint)
        }
        ReadCardUtils.scaleConversion(17f, 14.5f).let { (x, y) ->
            paint.textSize = 14f
            paint.color = blackColor
            canvas.drawText(card.sex, x, y, paint)
        }
        // 民族
        ReadCardUtils.scaleConversion(26f, 14.5f).let { (x, y) ->
            paint.textSize = 12f
            paint.color = blueNormal
            canvas.drawText("民  族", x, y, paint)
        }
        ReadCardUtils.scaleConversion(34f, 14.5f).let { (x, y) ->
            paint.textSize = 14f
            paint.color = blackColor
            canvas.drawText(card.nation, x, y, paint)
        }
        // 出生
        ReadCardUtils.scaleConversion(7f, 21f).let { (x, y) ->
            paint.textSize = 12f
            paint.color = blueNormal
            canvas.drawText("出  生", x, y, paint)
        }
        // 出生日期（YYYY MM DD分隔）
        ReadCardUtils.scaleConversion(17f, 21f).let { (x, y) ->
            paint.textSize = 14f
            paint.color = blackColor
            // Birthday must be non-null with at least 8 characters in yyyyMMdd order, otherwise
            // this throws. For example, "19900105" gives year "1990".
            val year = card.birthday!!.substring(0, 4)
            canvas.drawText(year, x, y, paint)
        }
        ReadCardUtils.scaleConversion(26f, 21f).let { (x, y) ->
            paint.textSize = 12f
            paint.color = blueNormal
            canvas.drawText("年", x, y, paint)
        }
        ReadCardUtils.scaleConversion(30f, 21f).let { (x, y) ->
            paint.textSize = 14f
            paint.color = blackColor
            // toInt() drops the leading zero, so "01" is drawn as "1". A non-digit pair throws
            // NumberFormatException.
            val month = card.birthday!!.substring(4, 6).toInt().toString()
            canvas.drawText(month, x, y, paint)
        }
        ReadCardUtils.scaleConversion(34f, 21f).let { (x, y) ->
            paint.textSize = 12f
            paint.color = blueNormal
            canvas.drawText("月", x, y, paint)
        }
        ReadCardUtils.scaleConversion(38f, 21f).let { (x, y) ->
            paint.textSize = 14f
            paint.color = blackColor
            // Characters 6 to 8 give the day, so "05" becomes "5".
            val day = card.birthday!!.substring(6, 8).toInt().toString()
            canvas.drawText(day, x, y, paint)
        }
        ReadCardUtils.scaleConversion(42f, 21f).let { (x, y) ->
            paint.textSize = 12f
            paint.color = blueNormal
            canvas.drawText("日", x, y, paint)
        }
        // 住址（自动换行）
        ReadCardUtils.scaleConversion(7f, 27.5f).let { (x, y) ->
            paint.textSize = 12f
            paint.color = blueNormal
            canvas.drawText("住  址", x, y, paint)
        }
        ReadCardUtils.scaleConversion(17f, 27.5f).let { (x, y) ->
            paint.textSize = 14f
            paint.color = blackColor
            val addrLineHeight = 20f // 行高
            var startY = y
            val maxLen = 11
            // The line count is the address length divided by 11, rounded up. For example, 25
            // characters give 2 + 1 = 3 lines covering 0–11, 11–22 and 22–25. An empty address
            // draws nothing.
            val lines7 = (card.address.length / maxLen) + (if (card.address.length % maxLen >0) 1 else 0)
            for (i in 0 until lines7) {
                val end = minOf((i + 1) * maxLen, card.address.length)
                canvas.drawText(card.address.substring(i * maxLen, end), x, startY, paint)
                // Each wrapped line moves 20 pixels down from the previous baseline, and no limit
                // on the number of lines is applied.
                startY += addrLineHeight
            }
        }
        // 公民身份号码
        ReadCardUtils.scaleConversion(7f, 45f).let { (x, y) ->
            paint.textSize = 14f
            paint.color = blueNormal
            canvas.drawText("公民身份号码", x, y, paint)
        }
        ReadCardUtils.scaleConversion(30f, 45f).let { (x, y) ->
            paint.textSize = 14f
            paint.color = blackColor
            // Paint.letterSpacing only exists from API 21, so older devices draw the id without
            // extra spacing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                paint.letterSpacing=0.3f
            }
            // The fake-bold flag and the letter spacing stay set on the shared Paint until the
            // reset in the back-face block.
            paint.isFakeBoldText = true
            canvas.drawText(card.id, x, y, paint)
        }
        return@withContext bitmap
    }

    val bitmap2 = withContext(Dispatchers.IO) {
        // The back template is scaled to 383x243, which differs from the front size.
        val bitmap2 = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(pngFiles.absolutePath).copy(Bitmap.Config.ARGB_8888, true),383,243,false)
        paint.apply {
            // reset() clears the size, colour, bold and spacing left over from the front face, and
            // the typeface is then set back to the default.
            reset()
            isAntiAlias = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                letterSpacing=0f
            }
            typeface=Typeface.DEFAULT
        }
        val canvas = Canvas(bitmap2)
        // 签发机关
        ReadCardUtils.scaleConversion(20f, 39f).let { (x, y) ->
            paint.textSize = 14f
            paint.color = blackColor
            // Labels on the back are drawn bold, and each value block afterwards sets
            // isFakeBoldText back to false.
            paint.isFakeBoldText = true
            canvas.drawText("签发机关", x, y, paint)
        }
        // 有效期限
        ReadCardUtils.scaleConversion(20f, 43f).let { (x, y) ->
            paint.textSize = 14f
            paint.color = blackColor
            paint.isFakeBoldText = true
            canvas.drawText("有效期限", x, y, paint)
        }
        // 通行证号码
        ReadCardUtils.scaleConversion(20f, 47f).let { (x, y) ->
            paint.textSize = 14f
            paint.color = blackColor
            paint.isFakeBoldText = true
            canvas.drawText("通行证号码", x, y, paint)
        }
        ReadCardUtils.scaleConversion(36f, 39f).let { (x, y) ->
            paint.textSize = 14f
            paint.color = blackColor
            paint.isFakeBoldText = false
            canvas.drawText(card.issue, x, y, paint)
        }
        ReadCardUtils.scaleConversion(36f, 43f).let { (x, y) ->
            paint.textSize = 14f
            paint.color = blackColor
            paint.isFakeBoldText = false
            // Dates of 8 or more characters are shown as yyyy.MM.dd, so "20200101" becomes
            // "2020.01.01". Shorter strings are drawn unchanged, which gives, for example,
            // "2020.01.01-2030.01.01" for the full range.
            val startDateFormated = if (card.startDate.length >= 8) {
                "${card.startDate.substring(0, 4)}.${card.startDate.substring(4, 6)}.${card.startDate.substring(6, 8)}"
            } else card.startDate
            val endDateFormated = if (card.endDate.length >= 8) {
                "${card.endDate.substring(0, 4)}.${card.endDate.substring(4, 6)}.${card.endDate.substring(6, 8)}"
            } else card.endDate
            val validDate = "$startDateFormated-$endDateFormated"
            canvas.drawText(validDate, x, y, paint)
        }
        ReadCardUtils.scaleConversion(36f, 47f).let { (x, y) ->
            paint.textSize = 14f
            paint.color = blackColor
            paint.isFakeBoldText = false
            canvas.drawText("00000000", x, y, paint)
        }
        return@withContext bitmap2
    }
    // The listener is called only after both IO blocks have finished, receiving the front bitmap
    // first and the back bitmap second.
    listener.onReadIDCardPhoto(bitmap, bitmap2)
}
