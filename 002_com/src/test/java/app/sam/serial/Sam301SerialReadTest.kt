package app.sam.serial

import android.content.Intent
import app.idcard.socket.SocketManager
import com.vallerex.bean.TalvaDexData
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import com.vallerex.readcard.SerialReaderRun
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
import stub.devices.EPassportChip
import stub.devices.PtyLink
import stub.devices.Sam301Module
import stub.devices.ShadowNfcB

/**
 * SAM_301_SERIALPORT_NET: the SAM 301 module over a pseudo-terminal (Sam301SocketReader), through ReadCardManager;
 * the card found on the module is read through it by the loopback decoding server and decoded there.
 */
@RunWith(RobolectricTestRunner::class)
class Sam301SerialReadTest {
    private val server = DecodingServer(setOf("app-1"))
    private val failed = "state ${StatusCode.READCARD_FAILE.code}"

    @After
    fun stop() {
        SocketManager.closeSocket()
        server.close()
    }

    private fun run(sam: Sam301Module, appId: String) = SerialReaderRun(ReadCardType.SAM_301_SERIALPORT_NET, sam.link.path) {
        it.buildAppId(appId, "key-1", "secret-1").buildIpAndPort("127.0.0.1", server.port)
    }

    @Test
    fun idCardsOnTheModuleAreDecodedByTheServer() {
        Sam301Module(PtyLink(), "SAM-0301").use { sam ->
            val run = run(sam, "app-1")
            assertEquals(listOf("init ${StatusCode.ININ_OK.code}"), run.events)
            assertTrue(run.initMessage, run.initMessage.contains("SN:SAM-0301"))
            // No card on the module: the read fails after its polls.
            run.start()
            assertTrue(run.events.toString(), run.until { run.events.contains(failed) })
            sam.lay(SerialReaderRun.idCard(1, "孙七", "1", "02", "19920303", "杭州市西湖区", "330106199203030017", "西湖分局", "20120101", "20320101"))
            run.start()
            assertTrue(run.messages.toString(), run.until(20) { run.cards.size == 1 })
            // The server's log: login, the DN, the card's answer and challenge, its files, the card asked for.
            assertEquals(listOf("login app-1", "dn2", "BBB2", "BB11", "BB12", "BB13", "BB21_2"), server.log.distinct())
            sam.lay(SerialReaderRun.idCard(2, "周八", "2", "01", "19881010", "南京市鼓楼区", "320106198810100028", "鼓楼分局", "20190101", "20390101"))
            run.start()
            assertTrue(run.messages.toString(), run.until(20) { run.cards.size == 2 })
            val (first, second) = run.cards
            assertEquals(listOf("孙七", "蒙古", "330106199203030017"), listOf(first.name, first.nation, first.id))
            assertEquals(listOf("周八", "女", "南京市鼓楼区"), listOf(second.name, second.sex, second.address))
            assertEquals(2, server.log.count { it == "BB21_2" })

            // A card taken away as the reader selects its text file: the reader retries (each attempt sends the DN
            // again), then gives up.
            val logged = server.log.size
            val card = SerialReaderRun.idCard(3, "吴九", "1", "01", "19700101", "某地", "110101197001010011", "某局", "20100101", "20300101")
            sam.lay(ShadowNfcB.Card { c ->
                if (c[1] == 0xA4.toByte() && c[6] == 0x12.toByte()) sam.lay(null as ShadowNfcB.Card?)
                card.transceive(c)
            })
            run.start()
            val gaveUp = "${StatusCode.READCARD_FAILE.code} 读卡失败${StatusCode.SOCKET_SYS_CODE.code}"
            assertTrue(run.messages.toString(), run.until(30) { run.messages.contains(gaveUp) })
            assertEquals(4, server.log.drop(logged).count { it == "dn2" })
            assertEquals(2, run.cards.size)
            run.sdk.readCardReleaseDestory()
        }
    }

    private fun chip(mrz: MRZInfo) = EPassportChip(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry,
        mapOf(0x011E to COMFile("1.7", "4.0.0", intArrayOf(0x61)).encoded, 0x0101 to DG1File(mrz).encoded))

    @Test
    fun passportsOnTheModuleAreReadByTheServersPassportSession() {
        Sam301Module(PtyLink(), "SAM-0301").use { sam ->
            val run = run(sam, "app-1")
            assertEquals(listOf("init ${StatusCode.ININ_OK.code}"), run.events)
            val passports = java.util.Collections.synchronizedList(mutableListOf<TalvaDexData>())
            val states = java.util.Collections.synchronizedList(mutableListOf<Int>())
            val listener = object : ReadCardListener {
                override fun onReadCardState(state: Int, message: String?) { states.add(state) }
                override fun onReadPassportSuccess(passportData: TalvaDexData) { passports.add(passportData) }
            }
            val reader = run.sdk.getNSdk() as Sam301SocketReader
            sam.lay(chip(MRZInfo("P", "UTO", "ERIKSSON", "ANNA MARIA", "L898902C3", "UTO", "740812", Gender.FEMALE, "320415", "")))
            // A wrong date of birth: the server's Basic Access Control through the module fails, and so does the read.
            run.sdk.readPassportStart(Intent(), "L898902C3", "740813", "320415", listener)
            assertTrue(states.toString(), run.until(20) { states.contains(StatusCode.READCARD_FAILE.code) })
            assertEquals(listOf("login app-1", "startTalvadex"), server.log.distinct().filterNot { it == "apduResponse" })
            run.until { reader.pollTask?.isDone == true }
            run.sdk.readPassportStart(Intent(), "L898902C3", "740812", "320415", listener)
            assertTrue(states.toString(), run.until(20) { passports.size == 1 })
            run.until { reader.pollTask?.isDone == true }
            sam.lay(chip(MRZInfo("P", "D", "LI", "WEI", "C01X00T47", "D", "900101", Gender.MALE, "301231", "")))
            run.sdk.readPassportStart(Intent(), "C01X00T47", "900101", "301231", listener)
            assertTrue(states.toString(), run.until(20) { passports.size == 2 })
            assertEquals(listOf("L898902C3", "ERIKSSON", "740812"), passports[0].run { listOf(documentNumber, primaryIdentifier, dateOfBirth) })
            assertEquals(listOf("C01X00T47", "LI", "301231"), passports[1].run { listOf(documentNumber, primaryIdentifier, dateOfExpiry) })
            assertEquals(3, server.log.count { it == "startTalvadex" })
            run.sdk.readCardReleaseDestory()
        }
    }

    @Test
    fun aCanReadReachesTheServersPassportSession() {
        Sam301Module(PtyLink(), "SAM-0301").use { sam ->
            val run = run(sam, "app-1")
            val states = java.util.Collections.synchronizedList(mutableListOf<Int>())
            val listener = object : ReadCardListener {
                override fun onReadCardState(state: Int, message: String?) { states.add(state) }
            }
            sam.lay(chip(MRZInfo("P", "UTO", "ERIKSSON", "ANNA MARIA", "L898902C3", "UTO", "740812", Gender.FEMALE, "320415", "")))
            // The first read of a new reader, by CAN: the server's session gets it (this chip offers no PACE, so the
            // read ends in failure) and the listener hears the end.
            run.sdk.readPassportStart(Intent(), "123456", listener)
            assertTrue(states.toString(), run.until(20) { states.contains(StatusCode.READCARD_FAILE.code) })
            assertEquals(listOf("login app-1", "startTalvadex"), server.log.distinct().filterNot { it == "apduResponse" })
            run.sdk.readCardReleaseDestory()
        }
    }

    @Test
    fun unknownAppIdIsRefusedAtLogin() {
        Sam301Module(PtyLink(), "SAM-0301").use { sam ->
            val run = run(sam, "app-2")
            sam.lay(SerialReaderRun.idCard(1, "孙七", "1", "02", "19920303", "杭州市西湖区", "330106199203030017", "西湖分局", "20120101", "20320101"))
            run.start()
            assertTrue(run.messages.toString(), run.until { run.events.contains(failed) })
            assertEquals(listOf("${StatusCode.READCARD_FAILE.code} 读卡失败，appId无效"), run.messages.filter { it.startsWith("${StatusCode.READCARD_FAILE.code}") })
            assertEquals(listOf("login app-2"), server.log)
            assertTrue(run.cards.isEmpty())
            run.sdk.readCardReleaseDestory()
        }
    }
}
