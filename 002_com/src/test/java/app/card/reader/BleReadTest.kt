package app.card.reader

import android.os.Looper
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.ble.Ble2Manager
import com.vallerex.local.ble.connectGatt
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.devices.BleCardReader
import stub.devices.PbocCard

/** Bank cards on the BLE reader (ReadCardType.BLE), its APDUs carried over GATT, through ReadCardManager. */
@RunWith(RobolectricTestRunner::class)
class BleReadTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun init(sdk: ReadCardOutMethod): Int {
        var result = -1
        sdk.readCardInit(object : InitListener {
            override fun onResponse(code: Int, msg: String) {
                result = code
            }
        })
        return result
    }

    private fun read(sdk: ReadCardOutMethod): Pair<Int, JSONObject>? {
        var card: Pair<Int, JSONObject>? = null
        sdk.readCardStart(object : ReadCardListener {
            override fun onReadCardState(state: Int, message: String?) {}
            override fun onReadICCardSuccess(ic: String, type: Int) {
                card = type to JSONObject(ic)
            }
        })
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (card != null) return card
            Thread.sleep(20)
        }
        return card
    }

    @Test
    fun bankCardsAreReadOverBle() {
        ReadCardManager.init(app)
        val sdk = ReadCardManager.builder(app).buildReadCardType(ReadCardType.BLE)
            .buildEnableCardScanType(EnableCardScanType.CARD_BANK).buildCreate()
        assertEquals("no reader connected", StatusCode.ININ_FAILE.code, init(sdk))

        val reader = BleCardReader("00:11:22:33:44:55", "DK309-NFC")
        var linked: Any? = null
        runBlocking { Ble2Manager.init.connectGatt(reader.device, app, false, false) { ok, _ -> linked = ok } }
        assertEquals(true, linked)
        assertEquals(StatusCode.ININ_OK.code, init(sdk))

        reader.lay(PbocCard("6228480012345678", "301231", "ZHANG SAN"))
        val first = read(sdk)!!
        assertEquals(StatusCode.CARD_BANK.code, first.first)
        assertEquals("6228480012345678", first.second.getString("cardNo"))
        assertEquals("ZHANG SAN", first.second.getString("name"))
        reader.lay(PbocCard("6217000010001234567", "281130", "LI SI"))
        val second = read(sdk)!!.second
        assertEquals("6217000010001234567", second.getString("cardNo"))
        assertEquals("281130", second.getString("expireDate"))
        sdk.readCardReleaseDestory()
    }
}
