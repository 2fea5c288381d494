package com.vallerex

import android.app.Application
import java.io.File

/**
 * The host app of the tests (robolectric.properties): the card-face backgrounds that the SDK downloads when it
 * has none lie in the app's files already, as after a first start, so no test reaches the download host that
 * the code names.
 */
class TestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        for (n in listOf("id_back_bg.9.png", "id_bef_bg.9.png", "ga_back.png", "tw_back.png")) {
            File(getExternalFilesDir("images"), n).createNewFile()
        }
    }
}
