package reader.usb.passport

import android.content.Intent
import android.os.Looper
import app.idcard.socket.SocketManager
import com.vallerex.bean.TalvaDexData
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.decoder.DecodingServer
import stub.devices.HidCardReader
import stub.devices.EPassportChip
import stub.devices.PassportInField
import stub.devices.UsbReaderConnection
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** USB_PASSPORT: ePassports on the USB HID reader board (UsbPassportReader), read in a session the decoding server drives, through ReadCardManager. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbReaderConnection::class])
class UsbPassportReadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = DecodingServer(setOf("app-1"))
    private val events = CopyOnWriteArrayList<String>()
    private val listener = object : ReadCardListener {
        override fun onReadCardState(state: Int, message: String?) {
            if (state == StatusCode.READCARD_FAILE.code) events.add("failed")
            if (state == StatusCode.FIND_CARD_START.code) searching = true
        }

        override fun onReadPassportSuccess(data: TalvaDexData) {
            events.add("${data.documentNumber} ${data.primaryIdentifier} ${data.dateOfBirth}")
        }
    }

    @After
    fun stop() {
        SocketManager.closeSocket()
        server.close()
    }

    /** A chip with EF.COM and DG1 on the reader. */
    private fun chip(doc: String, surname: String, birth: String) = EPassportChip(doc, birth, "320415", mapOf(
        0x011E to COMFile("1.7", "4.0.0", intArrayOf(0x61)).encoded,
        0x0101 to DG1File(MRZInfo("P", "UTO", surname, "ANNA", doc, "UTO", birth, Gender.FEMALE, "320415", "")).encoded))
        .let { PassportInField(it) }

    private lateinit var sdk: ReadCardOutMethod
    private lateinit var reader: HidCardReader
    @Volatile private var searching = false

    /** Starts a read, and lays the passport on the reader once it searches (a card laid before is drained). */
    private fun read(passport: PassportInField, doc: String, birth: String): String {
        val n = events.size
        searching = false
        sdk.readPassportStart(Intent(), doc, birth, "320415", listener)
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (searching) {
                Thread.sleep(300)
                reader.lay(passport)
                searching = false
            }
            if (events.size > n) return events[n]
            Thread.sleep(10)
        }
        return "nothing"
    }

    @Test
    fun twoPassportsAreReadAndAWrongDateOfBirthFails() {
        reader = HidCardReader("F40012345678", "0107")
        reader.plugIn(app, true)
        ReadCardManager.init(app)
        sdk = ReadCardManager.builder(app).buildReadCardType(ReadCardType.USB_PASSPORT).buildAppId("app-1", "key-1", "secret-1")
            .buildStandbyIpAndPort("127.0.0.1", server.port).buildCreate()
        val init = CopyOnWriteArrayList<Int>()
        sdk.readCardInit(object : InitListener {
            override fun onResponse(code: Int, msg: String) {
                init.add(code)
            }
        })
        repeat(500) { if (init.isEmpty()) Thread.sleep(10) }
        assertEquals(listOf(StatusCode.ININ_OK.code), init)

        assertEquals("L898902C3 ERIKSSON 740812", read(chip("L898902C3", "ERIKSSON", "740812"), "L898902C3", "740812"))
        assertEquals("failed", read(chip("E12345678", "ZHANG", "900101"), "E12345678", "900102"))
        assertEquals("E12345678 ZHANG 900101", read(chip("E12345678", "ZHANG", "900101"), "E12345678", "900101"))
    }
}
