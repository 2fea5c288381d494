package app.passport.callback2

import android.content.Intent
import com.vallerex.bean.TalvaDexData
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import com.vallerex.readcard.SerialReaderRun
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.devices.EPassportChip
import stub.devices.MultiSamModule
import stub.devices.PbocCard
import org.json.JSONObject
import stub.devices.PtyLink

/** SAM_SERIALPORT_Multid: bank cards and ePassports read through the multi-card SAM module over a pseudo-terminal, through ReadCardManager. */
@RunWith(RobolectricTestRunner::class)
class SamMultiSerialReadTest {
    private fun chip(mrz: MRZInfo) = EPassportChip(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry,
        mapOf(0x011E to COMFile("1.7", "4.0.0", intArrayOf(0x61)).encoded, 0x0101 to DG1File(mrz).encoded))

    @Test
    fun bankCardsOnTheModuleAreRead() {
        MultiSamModule(PtyLink()).use { sam ->
            val run = SerialReaderRun(ReadCardType.SAM_SERIALPORT_Multid, sam.link.path)
            run.start()
            sam.lay(PbocCard("6228480012345678", "301231", "ZHANG SAN"))
            assertTrue(run.events.toString(), run.until { run.events.any { it.startsWith("ic ${StatusCode.CARD_BANK.code}") } })
            sam.lay(PbocCard("6217000010001234567", "281130", "LI SI"))
            assertTrue(run.until { run.events.any { it.contains("6217000010001234567") } })
            val (first, second) = run.events.filter { it.startsWith("ic ") }.distinct().map { JSONObject(it.substringAfter("${StatusCode.CARD_BANK.code} ")) }
            assertEquals(listOf("6228480012345678", "ZHANG SAN"), listOf(first.getString("cardNo"), first.getString("name")))
            assertEquals(listOf("6217000010001234567", "281130"), listOf(second.getString("cardNo"), second.getString("expireDate")))
            run.sdk.readCardReleaseDestory()
        }
    }

    @Test
    fun passportsOnTheModuleAreReadWithTheirMrz() {
        MultiSamModule(PtyLink()).use { sam ->
            val run = SerialReaderRun(ReadCardType.SAM_SERIALPORT_Multid, sam.link.path)
            assertEquals(listOf("init ${StatusCode.ININ_OK.code}"), run.events)
            val passports = java.util.Collections.synchronizedList(mutableListOf<TalvaDexData>())
            val states = java.util.Collections.synchronizedList(mutableListOf<Int>())
            val listener = object : ReadCardListener {
                override fun onReadCardState(state: Int, message: String?) { states.add(state) }
                override fun onReadPassportSuccess(passportData: TalvaDexData) { passports.add(passportData) }
            }
            sam.lay(chip(MRZInfo("P", "UTO", "ERIKSSON", "ANNA MARIA", "L898902C3", "UTO", "740812", Gender.FEMALE, "320415", "")))
            // A wrong date of birth: Basic Access Control fails and the read is reported failed.
            run.sdk.readPassportStart(Intent(), "L898902C3", "740813", "320415", listener)
            assertTrue(states.toString(), run.until(20) { states.contains(StatusCode.READCARD_FAILE.code) })
            run.sdk.readPassportStart(Intent(), "L898902C3", "740812", "320415", listener)
            assertTrue(states.toString(), run.until(20) { passports.size == 1 })
            sam.lay(chip(MRZInfo("P", "D", "LI", "WEI", "C01X00T47", "D", "900101", Gender.MALE, "301231", "")))
            run.sdk.readPassportStart(Intent(), "C01X00T47", "900101", "301231", listener)
            assertTrue(states.toString(), run.until(20) { passports.size == 2 })
            assertEquals(listOf("L898902C3", "ERIKSSON", "740812"), passports[0].run { listOf(documentNumber, primaryIdentifier, dateOfBirth) })
            assertEquals(listOf("C01X00T47", "LI", "301231"), passports[1].run { listOf(documentNumber, primaryIdentifier, dateOfExpiry) })
            run.sdk.readCardReleaseDestory()
        }
    }
}
