package com.vallerex.local.ble.abt

import android.os.Looper
import com.vallerex.bean.IdCardData
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.ble.abt.listener.DeviceConStatusListen
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.devices.SppCardReader
import java.time.Duration

/** A classic-Bluetooth reader run through ReadCardManager: connect as the scan page does, init, single reads. */
class SppReaderRun(type: ReadCardType, serverPort: Int = 0) {
    private val app = RuntimeEnvironment.getApplication()
    val sdk: ReadCardOutMethod

    init {
        ReadCardManager.init(app)
        val builder = ReadCardManager.builder(app).buildReadCardType(type).buildEnableCardScanType(EnableCardScanType.CARD_BANK)
        if (serverPort != 0) builder.buildAppId("app-1", "key-1", "secret-1").buildIpAndPort("127.0.0.1", serverPort)
        sdk = builder.buildCreate()
    }

    fun init(): Int {
        var result = -1
        sdk.readCardInit(object : InitListener {
            override fun onResponse(code: Int, msg: String) {
                result = code
            }
        })
        return result
    }

    /** ChannelInstance.initDevice, as the scan page calls it for a bonded reader; true once connected. */
    fun connect(reader: SppCardReader): Boolean {
        var connected = false
        ChannelInstance.initDevice(reader.device, app, object : DeviceConStatusListen {
            override fun connecting() {}
            override fun connected() {
                connected = true
            }
            override fun onDisconnect() {}
        })
        return idleUntil { connected }
    }

    /** One readCardOnceStart: the card reported (IC: type, card data; ID card: 0, "name id"), or null with the states seen. */
    fun read(states: MutableList<Pair<Int, String?>> = mutableListOf()): Pair<Int, String>? {
        var card: Pair<Int, String>? = null
        sdk.readCardOnceStart(object : ReadCardListener {
            override fun onReadCardState(state: Int, message: String?) {
                states.add(state to message)
            }
            override fun onReadICCardSuccess(ic: String, type: Int) {
                card = type to ic
            }
            override fun onReadIDCardSuccess(id: IdCardData) {
                card = 0 to "${id.name} ${id.id}"
            }
        })
        idleUntil { card != null || states.any { it.first == StatusCode.READCARD_FAILE.code || it.first == StatusCode.FIND_CARD_FAIL.code } }
        // READCARD_FAILE may follow FIND_CARD_FAIL: a moment more for it
        repeat(if (card == null) 25 else 0) {
            if (states.none { it.first == StatusCode.READCARD_FAILE.code }) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        return card
    }

    private fun idleUntil(done: () -> Boolean): Boolean {
        repeat(500) {
            // The reader code times its waits by SystemClock, which moves only with the looper here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }
}
