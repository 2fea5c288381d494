/*
 * Builds images of both faces of an ID card from card data and hands them to a listener.
 * readPhotos first checks that two template images exist under the app's external "images"
 * directory and returns quietly if either is missing. It then decodes each template on the IO
 * dispatcher, scales it to 396×252 and draws text onto it. The front gets the portrait from
 * photoData plus name, sex, nation, birth date, a wrapped address and the ID number from idCard.
 * The back gets the issuing authority and validity period, and one Paint is shared by both passes,
 * so the back pass must clear state left by the front.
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
 * photoData is read only for its bitmap; every text field comes from idCard.
 */
class IdCardPhotoLambda(
    private val idCard: IdCardData,
    private val readCardListener: ReadCardListener,
    private val photoData: IdCardData
) {


     /**
      * Must run inside a coroutine; the listener is called once when both images are built and
      * never if a template file is missing.
      */
     suspend fun readPhotos() {

        val direct = MmkvManager.context.get()?. getExternalFilesDir("images")!!
        val file = File( direct.absolutePath+File.separator+"id_back_bg.9.png" )
        // id_back_bg becomes the back image; id_bef_bg, checked next, becomes the front.
        if(!file.exists()) return
        val direct1 = MmkvManager.context.get()?.getExternalFilesDir("images")!!
        val file1 = File(direct1.absolutePath+File.separator+"id_bef_bg.9.png")
        if(!file1.exists()) return
        // This single Paint is mutated by both drawing blocks in order, so every draw sets the
        // size, colour and boldness it needs.
        val paint=Paint()
        paint.isAntiAlias = true
            //设置默认字体
            paint.typeface = Typeface.DEFAULT
        //设置字体颜色
        val bluetext = Color.parseColor("#3a9cff")
        val blackTextColor = Color.parseColor("#000000")

        val defaultBitmap = withContext(Dispatchers.IO) {
            // Copying to a mutable ARGB_8888 bitmap before scaling keeps the Canvas target mutable
            // even if createScaledBitmap returns its input unchanged; the fixed 396×252 size keeps
            // every scaleConversion position on the same grid.
            val newBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(file1.absolutePath).copy(Bitmap.Config.ARGB_8888, true), 396, 252, false)
            val canvas = Canvas(newBitmap)
            //画照片
            photoData.bitmap?.let {
                // The portrait is drawn at its own pixel size and only when present; otherwise the
                // template shows through.
                val xyhead = ReadCardUtils.scaleConversion(58f, 8f)
                canvas.drawBitmap(it, xyhead.first, xyhead.second, null)
            }
            //画姓名
            val nameT = ReadCardUtils.scaleConversion(7f, 8f)
            // Labels use 12f in blue and values 14f in black, so both are set again before each
            // draw.
            paint.textSize = 12f
            paint.color = bluetext
            canvas.drawText("姓  名", nameT.first, nameT.second, paint)

            val nameV = ReadCardUtils.scaleConversion(17f, 8f)
            paint.textSize = 14f
            paint.color = blackTextColor
            canvas.drawText(idCard.name, nameV.first, nameV.second, paint)

            //画性别
            val sexxy = ReadCardUtils.scaleConversion(7f, 14.5f)
            paint.textSize = 12f
            paint.color = bluetext
            canvas.drawText("性  别", sexxy.first, sexxy.second, paint)

            val sexV = ReadCardUtils.scaleConversion(17f, 14.5f)
            paint.textSize = 14f
            paint.color = blackTextColor
            canvas.drawText(idCard.sex, sexV.first, sexV.second, paint)

            //画民族
            val nationxy = ReadCardUtils.scaleConversion(26f, 14.5f)
            paint.textSize = 12f
            paint.color = bluetext
            canvas.drawText("民  族", nationxy.first, nationxy.second, paint)

            val nationValue = ReadCardUtils.scaleConversion(34f, 14.5f)
            paint.textSize = 14f
            paint.color = blackTextColor
            canvas.drawText(idCard.nation, nationValue.first, nationValue.second, paint)

            //画出生
            val birthxy = ReadCardUtils.scaleConversion(7f, 21f)
            paint.textSize = 12f
            paint.color = bluetext
            canvas.drawText("出  生", birthxy.first, birthxy.second, paint)

            val yxy = ReadCardUtils.scaleConversion(17f, 21f)
            paint.textSize = 14f
            paint.color = blackTextColor
            // birthday must be yyyyMMdd with at least 8 characters; month and day go through toInt
            // to drop leading zeros, so "19900305" draws 1990 年 3 月 5 日.
            canvas.drawText(idCard.birthday.substring(0, 4), yxy.first, yxy.second, paint)

            val ynxy = ReadCardUtils.scaleConversion(26f, 21f)
            paint.textSize = 12f
            paint.color = bluetext
            canvas.drawText("年", ynxy.first, ynxy.second, paint)

            val mxy = ReadCardUtils.scaleConversion(30f, 21f)
            paint.textSize = 14f
            paint.color = blackTextColor
            canvas.drawText(idCard.birthday.substring(4, 6).toInt().toString(), mxy.first, mxy.second, paint)

            val mxy1 = ReadCardUtils.scaleConversion(34f, 21f)
            paint.textSize = 12f
            paint.color = bluetext
            canvas.drawText("月", mxy1.first, mxy1.second, paint)

            val dxy = ReadCardUtils.scaleConversion(38f, 21f)
            paint.textSize = 14f
            paint.color = blackTextColor
            canvas.drawText(idCard.birthday.substring(6, 8).toInt().toString(), dxy.first, dxy.second, paint)

            val dxy1 = ReadCardUtils.scaleConversion(42f, 21f)
            paint.textSize = 12f
            paint.color = bluetext
            canvas.drawText("日", dxy1.first, dxy1.second, paint)

            //画住址
            val hukouxy = ReadCardUtils.scaleConversion(7f, 27.5f)
            paint.textSize = 12f
            paint.color = bluetext
            canvas.drawText("住  址", hukouxy.first, hukouxy.second, paint)

            val hukouxyV = ReadCardUtils.scaleConversion(17f, 27.5f)
            //最多显示11个字
            paint.textSize = 14f
            paint.color = blackTextColor

            var addrPart = 0
            //判断地址总字符数
            val addrCharLong = idCard.address.length
            //按最多字符数分，然后加上余数的行数
            var row = ( addrCharLong / 11) + if (addrCharLong%11>0) 1 else 0
            var linexy = hukouxyV.second
            for(l in 0 until row){
                addrPart = 11*(l+1)
                // Clamps the last row's end, so a 25-character address draws 0–11, 11–22 and
                // 22–25.
                if(addrPart > idCard.address.length) addrPart = idCard.address.length
                canvas.drawText(idCard.address.substring(11*l, addrPart), hukouxyV.first, linexy, paint)
                 // Each further row sits 20 pixels lower, a fixed step outside scaleConversion.
                 linexy += 20f
            }

            //画身份证号
            val idxy = ReadCardUtils.scaleConversion(7f, 45f)
            paint.textSize = 14f
            paint.color = bluetext
            canvas.drawText("公民身份号码", idxy.first, idxy.second, paint)


            val idxyValue = ReadCardUtils.scaleConversion(30f, 45f)
            paint.textSize = 14f
            paint.color = blackTextColor
            // letterSpacing exists only from API 21, so older devices draw the number unspaced.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                paint.letterSpacing = 0.3f
            }
            // Fake bold and the spacing stay set on the shared Paint until the back pass resets
            // them.
            paint.isFakeBoldText = true

            canvas.drawText(idCard.id, idxyValue.first, idxyValue.second, paint)

            return@withContext newBitmap
        }



        val localBitmap = withContext(Dispatchers.IO) {
            val newBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(file.absolutePath).copy(
                Bitmap.Config.ARGB_8888, true), 396, 252, false)
            // reset clears the bold, spacing, size and colour left by the front pass; the typeface
            // and zero spacing are then set again explicitly.
            paint.reset()
            paint.isAntiAlias = true
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                paint.letterSpacing = 0f
            }
            paint.typeface = Typeface.DEFAULT

            val canvas = Canvas(newBitmap)
            //画签发机关

            val qfxy = ReadCardUtils.scaleConversion(20f, 39f)
            paint.textSize = 14f
            paint.color = blackTextColor
            // Back-side labels are bold; the values below turn bold off again.
            paint.isFakeBoldText = true
            canvas.drawText("签发机关", qfxy.first, qfxy.second, paint)

            val qfxy1 = ReadCardUtils.scaleConversion(20f, 46f)
            paint.textSize = 14f
            paint.color = blackTextColor
            paint.isFakeBoldText = true
            canvas.drawText("有效期限", qfxy1.first, qfxy1.second, paint)

            val whxiceng = ReadCardUtils.scaleConversion(36f, 39f)
            paint.textSize = 14f
            paint.color = blackTextColor
            paint.isFakeBoldText = false
            canvas.drawText(idCard.issue, whxiceng.first, whxiceng.second, paint)

            val whxieguan = ReadCardUtils.scaleConversion(36f, 46f)
            paint.textSize = 14f
            paint.color = blackTextColor
            paint.isFakeBoldText = false
            // Values of 8 or more characters are treated as yyyyMMdd and dotted, e.g. "20200115"
            // becomes "2020.01.15"; shorter values are drawn as they are, joined with a hyphen.
            val startDate =  if(idCard.startDate.length>=8) "${idCard.startDate.substring(0,4)}." +
                    "${idCard.startDate.substring(4,6)}." +
                    idCard.startDate.substring(6,8) else idCard.startDate
            val endDate = if(idCard.endDate.length>=8) "${idCard.endDate.substring(0,4)}." +
                    "${idCard.endDate.substring(4,6)}."+ idCard.endDate.substring(6,8) else idCard.endDate
            canvas.drawText("$startDate-$endDate", whxieguan.first, whxieguan.second, paint)

            return@withContext newBitmap
        }

        // Runs on the caller's coroutine context rather than IO, with the front image first and
        // the back second.
        readCardListener.onReadIDCardPhoto(defaultBitmap, localBitmap)

    }

}
