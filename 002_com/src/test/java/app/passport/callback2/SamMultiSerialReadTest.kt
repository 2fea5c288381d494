package app.passport.callback2

import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.readcard.SerialReaderRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import android.content.Intent
import com.vallerex.bean.TalvaDexData
import com.vallerex.listener.ReadCardListener
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo
import stub.devices.EPassportChip
import org.robolectric.RobolectricTestRunner
import stub.devices.MultiSamModule
import stub.devices.PtyLink
import stub.devices.SamModule

/** SAM_SERIALPORT_Multid: ID cards and ePassports read by a multi-card SAM module over a pseudo-terminal, through ReadCardManager. */
@RunWith(RobolectricTestRunner::class)
class SamMultiSerialReadTest {
    @Test
    fun idCardsOnTheModuleAreRead() {
        MultiSamModule(PtyLink()).use { sam ->
            val run = SerialReaderRun(ReadCardType.SAM_SERIALPORT_Multid, sam.link.path)
            assertEquals(listOf("init ${StatusCode.ININ_OK.code}"), run.events)
            run.start()
            // No card on the module: the card-type probe finds none and nothing but the search start is reported.
            assertFalse(run.events.toString(), run.until(2) { run.events.drop(1).any { it != "state ${StatusCode.FIND_CARD_START.code}" } })
            sam.lay(SamModule.IdCard("王五", "1", "01", "19800202", "广州市越秀区", "440104198002021234", "越秀分局", "20100101", "20300101", null))
            assertTrue(run.events.toString(), run.until { run.cards.isNotEmpty() })
            sam.lay(SamModule.IdCard("赵六", "2", "03", "19751111", "成都市锦江区", "510104197511112345", "锦江分局", "20180101", "20380101", null))
            assertTrue(run.events.toString(), run.until { run.cards.size == 2 })
            val (first, second) = run.cards
            assertEquals(listOf("王五", "男", "汉", "440104198002021234"), listOf(first.name, first.sex, first.nation, first.id))
            assertEquals(listOf("赵六", "女", "回", "20380101"), listOf(second.name, second.sex, second.nation, second.endDate))
            assertTrue(run.events.contains("state ${StatusCode.READCARD_SUCCESS.code}"))
            run.sdk.readCardStop()
            run.sdk.readCardReleaseDestory()
        }
    }

    private fun chip(mrz: MRZInfo) = EPassportChip(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry,
        mapOf(0x011E to COMFile("1.7", "4.0.0", intArrayOf(0x61)).encoded, 0x0101 to DG1File(mrz).encoded))

    @Test
    fun passportsOnTheModuleAreReadWithTheirMrz() {
        MultiSamModule(PtyLink()).use { sam ->
            val run = SerialReaderRun(ReadCardType.SAM_SERIALPORT_Multid, sam.link.path)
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
