package app.card.apdu

import android.os.Looper
import com.vallerex.bean.IdCardData
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.devices.SamModule
import stub.devices.UsbReaderConnection
import stub.devices.UsbSamModule
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** SAM_301_USB_NET: the SAM module on USB (app.card.apdu.SamUsbCardReader) through ReadCardManager. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbReaderConnection::class])
class Sam301UsbReadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = CopyOnWriteArrayList<String>()
    private val listener = object : ReadCardListener {
        override fun onReadCardState(state: Int, message: String?) {
            if (state == StatusCode.READCARD_FAILE.code) events.add("failed")
        }

        override fun onReadIDCardSuccess(card: IdCardData) {
            events.add("${card.name} ${card.sex} ${card.id} ${card.address}")
        }
    }

    private fun next(): String {
        val n = events.size
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (events.size > n) return events[n]
            Thread.sleep(10)
        }
        return "nothing"
    }

    private fun init(sdk: ReadCardOutMethod): String {
        val init = mutableListOf<String>()
        sdk.readCardInit(object : InitListener {
            override fun onResponse(code: Int, msg: String) {
                init.add("$code $msg")
            }
        })
        return init.single()
    }

    /** Starts a read once the reader's last read has finished (a start during it is ignored). */
    private fun start(sdk: ReadCardOutMethod) {
        val reader = sdk.getNSdk() as MultiCardReader
        var wait = 0
        while (reader.pollTask?.isDone == false && wait++ < 1000) Thread.sleep(10)
        sdk.readCardStart(listener)
    }

    private fun card(name: String, sex: String, id: String, address: String) = SamModule.IdCard(
        name, sex, "01", id.substring(6, 14), address, id, "公安局", "20200101", "20400101", id.toByteArray(), null)

    @Test
    fun moduleWithoutSerialNumberIsRefusedThenTwoCardsAreRead() {
        val sam = UsbSamModule(1024, 50010, "SAM-0301")
        sam.plugIn(app, true)
        ReadCardManager.init(app)
        val sdk = ReadCardManager.builder(app).buildReadCardType(ReadCardType.SAM_301_USB_NET).buildCreate()
        assertEquals("${StatusCode.ININ_FAILE.code} 初始化失败，未获取到设备序列号", init(sdk))
        sam.serialNumber = "C301A0001"
        assertEquals(true, init(sdk).contains("SN:C301A0001"))

        sam.lay(card("王五", "1", "440106197006150011", "广州市天河区"))
        start(sdk)
        assertEquals("王五 男 440106197006150011 广州市天河区", next())
        sam.lay(card("赵六", "2", "510107200002290022", "成都市武侯区"))
        start(sdk)
        assertEquals("赵六 女 510107200002290022 成都市武侯区", next())
        sdk.readCardReleaseDestory()
    }
}
