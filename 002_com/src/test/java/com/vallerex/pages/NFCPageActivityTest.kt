package com.vallerex.pages

import android.widget.ImageView
import android.widget.TextView
import com.vallerex.R
import com.vallerex.view.CustomImageView
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NFCPageActivityTest {
    @Test
    fun pageStartsWithItsLayout() {
        val activity = Robolectric.buildActivity(NFCPageActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<ImageView>(R.id.iv_card))
        assertNotNull(activity.findViewById<ImageView>(R.id.iv_back))
        assertNotNull(activity.findViewById<CustomImageView>(R.id.iv_phone))
        assertNotNull(activity.findViewById<TextView>(R.id.tv_msg))
    }
}
