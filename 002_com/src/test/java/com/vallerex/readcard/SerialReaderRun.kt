package com.vallerex.readcard

import android.os.Looper
import com.vallerex.bean.IdCardData
import com.vallerex.enums.ReadCardType
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** A serial reader set up and started through ReadCardManager's own entry points; what its listener hears. */
class SerialReaderRun(type: ReadCardType, path: String, settings: (ReadSettingBuilder) -> ReadSettingBuilder = { it }) {
    val events: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val cards: MutableList<IdCardData> = java.util.Collections.synchronizedList(mutableListOf())
    /** The states heard with their messages ("code message"). */
    val messages: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val sdk: ReadCardOutMethod
    var initMessage = ""

    init {
        val app = RuntimeEnvironment.getApplication()
        ReadCardManager.init(app)
        sdk = settings(ReadCardManager.builder(app).buildReadCardType(type)).buildCreate()
        sdk.readCardInit(File(path), 115200, object : InitListener {
            override fun onResponse(code: Int, msg: String) {
                events.add("init $code")
                initMessage = msg
            }
        })
    }

    /** Starts reading; a SAM reader's start while its last read is still finishing would be ignored, so it waits. */
    fun start() = (sdk.getNSdk() as? app.card.apdu.MultiCardReader).let { r -> until { r?.pollTask?.isDone != false } }.also {
        sdk.readCardStart(listener)
    }

    private val listener = object : ReadCardListener {
        override fun onReadCardState(state: Int, message: String?) {
            events.add("state $state")
            messages.add("$state $message")
        }

        override fun onReadIDCardSuccess(idCardData: IdCardData) {
            cards.add(idCardData)
            events.add("id ${idCardData.id}")
        }

        override fun onReadICCardSuccess(ic: String, type: Int) {
            events.add("ic $type $ic")
        }

        override fun onAPDUFindCardSuccess(data: ByteArray) {
            events.add("found " + com.vallerex.utils.BytesUtils.bytesToHexString(data))
        }
    }

    companion object {
        /** An ID card whose UID, DN and photo follow from [n], its key from the DN (as the decoding server derives it). */
        fun idCard(n: Int, vararg fields: String): stub.devices.IdCardEmulator {
            val dn = ByteArray(32) { (n * 31 + it).toByte() }
            return stub.devices.IdCardEmulator(ByteArray(8) { (n + it).toByte() }, dn, stub.decoder.DecodingServer.cardKey(dn),
                arrayOf(*fields), ByteArray(1024) { (n * it).toByte() }, null)
        }

    }

    /** Runs the main looper (its clock too) until [done] holds, for up to [seconds]; whether it held. */
    fun until(seconds: Int = 10, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (synchronized(events) { done() }) return true
            Thread.sleep(20)
        }
        return false
    }
}
