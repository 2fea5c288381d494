package app.passport.templates.task

import android.content.Intent
import android.os.SystemClock
import app.idcard.socket.SocketManager
import com.vallerex.cache.SpManager
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import com.vallerex.readcard.SerialReaderRun
import com.vallerex.bean.TalvaDexData
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.decoder.DecodingServer
import stub.devices.DkPassportModule
import stub.devices.EPassportChip
import stub.devices.PtyLink

/** SERIALPORT_DK_PASSPORT: the passport reader board over a pseudo-terminal (DkPassportReader), through ReadCardManager. */
@RunWith(RobolectricTestRunner::class)
class DkPassportReadTest {
    private val server = DecodingServer(setOf("app-1"))

    @After
    fun stop() {
        SocketManager.closeSocket()
        server.close()
    }

    private fun chip(mrz: MRZInfo) = EPassportChip(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry,
        mapOf(0x011E to COMFile("1.7", "4.0.0", intArrayOf(0x61)).encoded, 0x0101 to DG1File(mrz).encoded))

    @Test
    fun passportOnTheBoardIsFoundAndItsMrzChecked() {
        DkPassportModule(PtyLink()).use { board ->
            // Passport reads go to the standby (passport) servers.
            val run = SerialReaderRun(ReadCardType.SERIALPORT_DK_PASSPORT, board.link.path) {
                it.buildAppId("app-1", "key-1", "secret-1").buildStandbyIpAndPort("127.0.0.1", server.port)
            }
            assertEquals(listOf("init ${StatusCode.ININ_OK.code}"), run.events)
            val states = java.util.Collections.synchronizedList(mutableListOf<String>())
            var passport: TalvaDexData? = null
            val listener = object : ReadCardListener {
                override fun onReadCardState(state: Int, message: String?) { states.add("$state $message") }
                override fun onReadPassportSuccess(drPassport: TalvaDexData) { passport = drPassport }
            }
            // No passport on the board: the search gives up after its three seconds.
            run.sdk.readPassportStart(Intent(), "L898902C3", "740812", "320415", listener)
            assertTrue(run.until { states.contains("${StatusCode.READCARD_FAILE.code} ${StatusCode.FIND_CARD_FAIL.msg}") })
            assertTrue(states.contains("${StatusCode.FIND_CARD_FAIL.code} ${StatusCode.FIND_CARD_FAIL.msg}"))
            // A passport found: the reader logs in to the decoding server, then a wrong date of birth fails the
            // board's Basic Access Control and the read ends at once.
            states.clear()
            board.lay(chip(MRZInfo("P", "UTO", "ERIKSSON", "ANNA MARIA", "L898902C3", "UTO", "740812", Gender.FEMALE, "320415", "")))
            val start = SystemClock.elapsedRealtime()
            run.sdk.readPassportStart(Intent(), "L898902C3", "740813", "320415", listener)
            assertTrue(run.until { states.contains("${StatusCode.READCARD_FAILE.code} ${StatusCode.READCARD_FAILE.msg}") })
            assertTrue(SystemClock.elapsedRealtime() - start < 12000)
            assertTrue(states.contains("${StatusCode.FIND_CARD_SUCCESS.code} ${StatusCode.FIND_CARD_SUCCESS.msg}"))
            assertTrue("logged in", SpManager.token.isNotEmpty())
            // The right MRZ: the data groups the board read go to the server (startTalvadexDG), which decodes them.
            run.sdk.readPassportStart(Intent(), "L898902C3", "740812", "320415", listener)
            assertTrue(run.until { passport != null })
            assertEquals("L898902C3/ERIKSSON/ANNA MARIA", passport!!.run { "$documentNumber/$primaryIdentifier/$secondaryIdentifier" })
            run.sdk.readCardReleaseDestory()
        }
    }
}
