package nfc.passport.reader

import android.content.Intent
import android.os.Looper
import app.idcard.socket.SocketManager
import cn.mtjsoft.ocr_android.ScanningManager
import com.vallerex.bean.TalvaDexData
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.decoder.DecodingServer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** OCR_PASSPORT: login to the decoding server, then the camera OCR's MRZ fields, through ReadCardManager; no server, no read. */
@RunWith(RobolectricTestRunner::class)
class OcrPassportReadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = DecodingServer(setOf("app-ocr"))
    private val events = CopyOnWriteArrayList<String>()
    private val listener = object : ReadCardListener {
        override fun onReadCardState(state: Int, message: String?) {
            if (state == StatusCode.READCARD_FAILE.code) events.add("failed $message")
        }

        override fun onReadPassportSuccess(data: TalvaDexData) {
            events.add("${data.documentNumber} ${data.primaryIdentifier}/${data.secondaryIdentifier} ${data.nationality} ${data.dateOfBirth} ${data.gender} ${data.dateOfExpiry}")
        }
    }

    @After
    fun stop() {
        ScanningManager.view = null
        SocketManager.closeSocket()
        server.close()
    }

    private fun sdk(appId: String): ReadCardOutMethod {
        ReadCardManager.init(app)
        val sdk = ReadCardManager.builder(app).buildAppId(appId, "key-1", "secret-1")
            .buildIpAndPort("127.0.0.1", server.port).buildReadCardType(ReadCardType.OCR_PASSPORT).buildCreate()
        val init = mutableListOf<Int>()
        sdk.readCardInit(object : InitListener {
            override fun onResponse(code: Int, msg: String) {
                init.add(code)
            }
        })
        assertEquals(listOf(StatusCode.ININ_OK.code), init)
        return sdk
    }

    private fun scan(sdk: ReadCardOutMethod, vararg mrz: String): String {
        ScanningManager.view = arrayOf(*mrz)
        val n = events.size
        sdk.readPassportStart(Intent(), "", "", "", listener)
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (events.size > n) return events[n]
            Thread.sleep(10)
        }
        return "nothing"
    }

    @Test
    fun twoPassportsAreScannedAfterLoginAndAnUnknownAppIdIsRefused() {
        val sdk = sdk("app-ocr")
        assertEquals("L898902C3 ERIKSSON/ANNA MARIA UTO 740812 F 120415", scan(sdk,
            "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<", "L898902C36UTO7408122F1204159ZE184226B<<<<<10"))
        assertEquals("E12345678 ZHANG/SAN CHN 900101 M 300101", scan(sdk,
            "P<CHNZHANG<<SAN<<<<<<<<<<<<<<<<<<<<<<<<<<<<<", "E123456782CHN9001011M3001019<<<<<<<<<<<<<<<0"))
        assertEquals("failed 失败，appId无效", scan(sdk("app-unknown"),
            "P<CHNZHANG<<SAN<<<<<<<<<<<<<<<<<<<<<<<<<<<<<", "E123456782CHN9001011M3001019<<<<<<<<<<<<<<<0"))
    }

    @Test
    fun anUnreachableServerFailsTheRead() {
        val sdk = sdk("app-ocr")
        server.close()
        assertEquals("failed " + StatusCode.SOCKET_SYS_CODE.code, scan(sdk,
            "P<CHNZHANG<<SAN<<<<<<<<<<<<<<<<<<<<<<<<<<<<<", "E123456782CHN9001011M3001019<<<<<<<<<<<<<<<0"))
    }
}
