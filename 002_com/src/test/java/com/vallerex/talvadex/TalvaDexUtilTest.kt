package com.vallerex.talvadex

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import javax.imageio.ImageIO
import net.sf.scuba.smartcards.sam.SAMCardService
import net.sf.scuba.data.Gender
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.jmrtd.lds.icao.MRZInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.devices.EPassportChip

/** Local ePassport reads with JMRTD (TalvaDexUtil.startReadTask) of an emulated chip: BAC, secure messaging, DG1/DG2/SOD. */
@RunWith(RobolectricTestRunner::class)
class TalvaDexUtilTest {
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()

    /** A self-signed document signer certificate for the test's key. */
    private fun dsCertificate(): X509Certificate {
        val name = X500Name("CN=Test Document Signer, C=UT")
        val algorithm = AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
        val tbs = V3TBSCertificateGenerator().apply {
            setSerialNumber(ASN1Integer(BigInteger.ONE)); setIssuer(name); setSubject(name); setSignature(algorithm)
            setStartDate(Time(Date(System.currentTimeMillis() - 86_400_000)))
            setEndDate(Time(Date(System.currentTimeMillis() + 86_400_000L * 365)))
            setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.public.encoded))
        }.generateTBSCertificate()
        val signature = Signature.getInstance("SHA256withRSA").run { initSign(keys.private); update(tbs.encoded); sign() }
        val der = DERSequence(ASN1EncodableVector().apply { add(tbs); add(algorithm); add(DERBitString(signature)) }).encoded
        return CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(der)) as X509Certificate
    }

    private fun passport(mrz: MRZInfo, width: Int, height: Int): EPassportChip {
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        return EPassportChip.issue(mrz, jpeg.toByteArray(), width, height, keys.private, dsCertificate())
    }

    private fun read(chip: EPassportChip, number: String, birth: String, expiry: String): Pair<TalvaDex?, List<String>> {
        var result: TalvaDex? = null
        val log = mutableListOf<String>()
        TalvaDexUtil.startReadTask(RuntimeEnvironment.getApplication(), SAMCardService(chip), number, birth, expiry, true, 0xDF,
            callback = object : TalvaDexCallback {
                override fun result(talvaDex: TalvaDex?) { result = talvaDex }
                override fun logCat(tag: String, msg: String) { log.add(msg) }
            })
        return result to log
    }

    @Test
    fun twoPassportsReadAfterBasicAccessControl() {
        val anna = MRZInfo("P", "UTO", "ERIKSSON", "ANNA MARIA", "L898902C3", "UTO", "740812", Gender.FEMALE, "320415", "ZE184226B")
        val (first, log) = read(passport(anna, 24, 32), "L898902C3", "740812", "320415")
        assertTrue(log.contains("doBAC----"))
        assertFalse(log.any { it.contains("异常") && !it.startsWith("DG11") })
        assertEquals(listOf("L898902C3", "ERIKSSON", "ANNA MARIA", "FEMALE", "740812", "320415", "UTO"), first!!.run {
            listOf(documentNumber, primaryIdentifier, secondaryIdentifier, gender, dateOfBirth, dateOfExpiry, nationality) })
        assertEquals(24 to 32, first.headBitmap!!.width to first.headBitmap!!.height)
        assertFalse(first.passiveAuth) // no masterList asset: the document signer is not trusted

        val li = MRZInfo("P", "D", "LI", "WEI", "C01X00T47", "D", "900101", Gender.MALE, "301231", "")
        val second = read(passport(li, 40, 30), "C01X00T47", "900101", "301231").first!!
        assertEquals(listOf("C01X00T47", "LI", "WEI", "MALE"), second.run { listOf(documentNumber, primaryIdentifier, secondaryIdentifier, gender) })
        assertEquals(40 to 30, second.headBitmap!!.width to second.headBitmap!!.height)
    }

    @Test
    fun wrongMrzFailsBasicAccessControl() {
        val chip = passport(MRZInfo("P", "UTO", "ERIKSSON", "ANNA MARIA", "L898902C3", "UTO", "740812", Gender.FEMALE, "320415", ""), 8, 8)
        val (result, log) = read(chip, "L898902C3", "740813", "320415")
        assertNull(result)
        assertTrue(log.last(), log.last().startsWith("护照读取异常：BAC failed"))
    }
}
