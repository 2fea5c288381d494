package com.vallerex.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.ImageView

/** An image with a framed area ([rect]) and a [text] drawn over it: where to hold the card. */
class CustomImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    var rect: Rect? = null
    var text: String? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#1E88E5")
        strokeWidth = 4f
        textSize = 36f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val area = rect ?: Rect(width / 4, height / 4, width * 3 / 4, height / 2)
        paint.style = Paint.Style.STROKE
        canvas.drawRect(area, paint)
        text?.let {
            paint.style = Paint.Style.FILL
            canvas.drawText(it, area.left.toFloat() + 8, area.bottom.toFloat() - 8, paint)
        }
    }
}
