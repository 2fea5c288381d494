/*
 * Shows an NFC tap hint: a card image that loops sliding and fading in, an optional message, and a
 * phone overlay with a highlight rectangle and label. onResume resets the overlay and restarts the
 * shared AnimatorSet, and onStop and onDestroyView cancel it. The public setters need onCreateView
 * to have run, since the views are lateinit. getNFCViewRect returns a help page address chosen by
 * device brand.
 */
package com.vallerex.fragment

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import com.vallerex.R
import com.vallerex.view.CustomImageView
import java.util.Locale

class NFCAnimFragment : Fragment() {
    private lateinit var cardView: ImageView
    private lateinit var phoneView: CustomImageView
    private lateinit var msgView: TextView
    private var animatorSet: AnimatorSet = AnimatorSet()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = View.inflate(context, R.layout.layout_nfc_page, null)
        cardView = view.findViewById(R.id.iv_card)
        phoneView = view.findViewById(R.id.iv_phone)
        msgView = view.findViewById(R.id.tv_msg)
        return view
    }

    override fun onResume() {
        super.onResume()
        drawNFCRectAndText(null, "NFC")
        // Cancelling first stops any run left from an earlier resume before the set is restarted.
        animatorSet.cancel()
        phoneView.visibility = View.VISIBLE
        // Each cycle moves the card from 0 to 200 pixels down while its alpha rises from 0 to 1.
        val trY = ObjectAnimator.ofFloat(cardView, "translationY", 0f, 200f)
        trY.repeatCount = ObjectAnimator.INFINITE
        trY.repeatMode = ValueAnimator.RESTART

        val aX = ObjectAnimator.ofFloat(cardView, "alpha", 0f, 1f)
        aX.repeatCount = ObjectAnimator.INFINITE
        aX.repeatMode = ValueAnimator.RESTART

        animatorSet.playTogether(trY, aX)
        // The set's duration overrides its children's, so both run 2000 ms per cycle.
        animatorSet.duration = 2000
        animatorSet.interpolator = LinearInterpolator()

        animatorSet.start()
    }

    override fun onStop() {
        super.onStop()
        animatorSet.cancel()
    }

    fun setCardImage(@DrawableRes resId: Int) {
        cardView.setImageResource(resId)
    }

    fun setMsgText(text: String) {
        if (TextUtils.isEmpty(text)) {
            msgView.visibility = View.GONE
        } else {
            msgView.visibility = View.VISIBLE
            msgView.text = text
        }
    }

    fun drawNFCRectAndText(rect: Rect?, text: String?) {
        // Clamps the caller's Rect in place to the measured bounds; for example, left -10 becomes
        // 0, and right 900 on a 720-wide view becomes 720. Before layout the measured size is 0.
        if (rect != null) {
            if (rect.left < 0) {
                rect.left = 0
            }
            if (rect.right > phoneView.measuredWidth) {
                rect.right = phoneView.measuredWidth
            }
            if (rect.top < 0) {
                rect.top = 0
            }
            if (rect.bottom > phoneView.measuredHeight) {
                rect.bottom = phoneView.measuredHeight
            }
        }
        phoneView.rect = rect
        phoneView.text = text
        phoneView.invalidate()
    }

    override fun onDestroyView() {
        animatorSet.cancel()
        super.onDestroyView()
    }

    fun getNFCViewRect(): String {
        val brand = Build.BRAND
        val device = Build.DEVICE
        // Locale.ROOT keeps the match independent of the device locale, and unknown brands get an
        // empty string.
        val url = when (brand.uppercase(Locale.ROOT)) {
            "SAMSUNG" -> {
                "https://www.samsung.com.cn/nfc-support/"
            }

            "XIAOMI", "REDMI" -> {
                "https://sf.pay.xiaomi.com/views/cmsModelPages/nfcArea.html?deviceModel=$device"
            }

            "OPPO" -> {
                "https://support.oppo.com/cn/self-service/#/articleDetail?aid=2119608"
            }

            "VIVO" -> {
                "https://bbs.vivo.com.cn/newbbs/thread/37515212"
            }

            "HONOR" -> {
                "https://www.honor.com/cn/support/content/zh-cn15832765/"
            }

            "HUAWEI" -> {
                "https://consumer.huawei.com/cn/search/?keyword="
            }

            else -> {
                ""
            }
        }
        return url
    }
}
