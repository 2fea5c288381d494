/*
 * Reads an electronic travel document through JMRTD and turns its data groups into an TalvaDex.
 * startReadTask opens the card, tries PACE from EF.CardSecurity and then EF.CardAccess, falls back
 * to BAC, and stores DG1, DG11, optionally DG2, and the SOD in object fields. onResult builds the
 * TalvaDex from those fields, parsing the MRZ by fixed positions for some document codes and
 * decoding the first face image. doChipAuth and doPassiveAuth set the authentication flags that
 * onResult reports, and setDgFile lets data groups be supplied directly. All state lives in the
 * singleton, so each read replaces the previous one.
 */
package com.vallerex.talvadex

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log
import net.sf.scuba.data.Gender
import net.sf.scuba.smartcards.APDUEvent
import net.sf.scuba.smartcards.APDUListener
import com.vallerex.utils.BytesUtils
import net.sf.scuba.smartcards.CardService
import org.jmrtd.BACKey
import org.jmrtd.BACKeySpec
import org.jmrtd.PACEKeySpec
import org.jmrtd.PassportService
import org.jmrtd.WrappedAPDUEvent
import org.jmrtd.lds.CardAccessFile
import org.jmrtd.lds.CardSecurityFile
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo
import org.jmrtd.lds.PACEInfo
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.DG7File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.spongycastle.asn1.ASN1InputStream
import org.spongycastle.asn1.ASN1Primitive
import org.spongycastle.asn1.ASN1Sequence
import org.spongycastle.asn1.ASN1Set
import org.spongycastle.asn1.x509.Certificate
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.lang.ref.WeakReference
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.CertPathParameters
import java.security.cert.CertPathValidator
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import java.util.Arrays

/**
 * Holds one read's results in object-level fields, so each startReadTask call overwrites the
 * previous data groups, and onResult reflects the most recent read or setDgFile call.
 */
object TalvaDexUtil {
    private const val LOGTAG = "TalvaDexUtil"
    /**
     * Data groups of the current read. Each is reset to null before its read and left null if
     * reading or parsing fails, and onResult treats null as missing data.
     */
    private var dg1File: DG1File? = null
    private var dg2File: DG2File? = null
    private var dg7File: DG7File? = null
    private var dg11File: DG11File? = null
    private var dg14File: DG14File? = null
    /**
     * SOD of the last successful SOD read. It is lateinit, so touching it before any SOD has
     * parsed throws, and a failed SOD read does not reassign it.
     */
    private lateinit var sodFile: SODFile
    private var imageBase64: String? = null
    /**
     * Decoded face photo, recycled and cleared before each new decode or when no photo is read.
     * TalvaDex.headBitmap receives a copy, so a Bitmap handed out earlier is not recycled when
     * the next read starts.
     */
    private var bitmap: Bitmap? = null
    private var bitmapSign:Bitmap? = null
    /**
     * Authentication flags that onResult copies into every TalvaDex. Being private, they are
     * written only by doChipAuth and doPassiveAuth, so they keep their value from those methods'
     * last run.
     */
    private var chipAuthSucceeded = false
    private var passiveAuthSuccess = false
    /**
     * Raw DG14 bytes, kept so doPassiveAuth hashes exactly what was read. Only doChipAuth
     * initializes it, and doPassiveAuth touches it only when chipAuthSucceeded is true, which
     * means it was set.
     */
    private lateinit var dg14Encoded:ByteArray

    /**
     * Block size used by doChipAuth's DG14 read. Inside startReadTask the parameter of the same
     * name shadows it, so there the caller's value is used.
     */
    private const val maxBlockSize = 223
    /**
     * Set at the start of startReadTask and subtracted in onResult to give TalvaDex.duration in
     * milliseconds of elapsed realtime.
     */
    private var readStartTime = 0L

    /**
     * Weak, so this object does not keep the caller's Context alive. startReadTask replaces it on
     * every call.
     */
    var contextWeakReference: WeakReference<Context> = WeakReference(null)

    /**
     * Optional sink for APDU traces and photo details. It is separate from the per-call
     * TalvaDexCallback, which receives the step logs and the result.
     */
    var mLogCallback: LogCallback? = null
    fun setLogCallback(callback: LogCallback) {
        mLogCallback = callback
    }

    /**
     * Runs a whole read on the calling thread and ends by passing onResult() to callback.result,
     * or null if opening, authentication or BAC throws. objects is the card service itself (the
     * readers pass a SAMCardService) or is handed to CardService.getInstance to obtain one.
     * Failures of individual data groups are only logged and do not abort the read.
     */
    fun startReadTask(
        context: Context,
        objects: Any,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        isPassportPhoto: Boolean,
        maxBlockSize: Int,
        canNumber: String = "",
        callback: TalvaDexCallback
    ) {
        contextWeakReference = WeakReference(context)
        readStartTime = SystemClock.elapsedRealtime()
        try {
            val cardService = objects as? CardService ?: CardService.getInstance(objects)

            cardService.open()
            val service =
                PassportService(cardService, 0x10000, maxBlockSize, false, false)
            mLogCallback?.logCat("PASSPORT", "=============================================================")
            mLogCallback?.logCat("PASSPORT", "isExtendedAPDULengthSupported: ${cardService.isExtendedAPDULengthSupported}")

            // The listener is registered before service.open() so the very first exchanged
            // commands are traced as well.
            cardService.addAPDUListener(object : APDUListener {
                override fun exchangedAPDU(event: APDUEvent) {
                    mLogCallback?.logCat("PASSPORT", "=============================================================")
                    // Only events whose type renders as "ISODep" have their raw command and
                    // response hex traced.
                    if (event.type.toString() == "ISODep") {
                        mLogCallback?.logCat("PASSPORT", "sequenceNumber: ${event.sequenceNumber}")
                        mLogCallback?.logCat("PASSPORT", "type: ${event.type.toString()}")
                        mLogCallback?.logCat("PASSPORT", "commandAPDU: ${BytesUtils.bytesToHexString(event.commandAPDU.bytes)}")
                        mLogCallback?.logCat("PASSPORT", "responseAPDU: ${BytesUtils.bytesToHexString(event.responseAPDU.bytes)}")
                    }
                    // Secure-messaging events also carry the unwrapped command and response, which
                    // are logged so the protected exchange can be read in plain form.
                    if (event is WrappedAPDUEvent) {
                        mLogCallback?.logCat("PASSPORT", "==================原始指令=======================")
                        mLogCallback?.logCat(
                            "PASSPORT",
                            "plainTextCommandAPDU: ${BytesUtils.bytesToHexString(event.plainTextCommandAPDU.bytes)}"
                        )

                        mLogCallback?.logCat(
                            "PASSPORT",
                            "plainTextResponseAPDU: ${BytesUtils.bytesToHexString(event.plainTextResponseAPDU.bytes)}"
                        )
                    }
                }
            })
            service.open()
            var paceSucceeded = false
            var bacKey: BACKeySpec? = null
            mLogCallback?.logCat(
                "PASSPORT",
                "documentNumberStr：$documentNumberStr " +
                        "dateOfBirthStr: $dateOfBirthStr " +
                        "dateOfExpiryStr: $dateOfExpiryStr " +
                        "canNumber:$canNumber"
            )
            // A non-empty CAN selects a CAN-based PACE key. Otherwise the MRZ triple builds a
            // BACKey, which serves as the MRZ-based PACE key and is kept for the BAC fallback.
            // With a CAN, bacKey stays null.
            val paceKeySpec: PACEKeySpec = if (canNumber.isEmpty()) {
                bacKey = BACKey(documentNumberStr, dateOfBirthStr, dateOfExpiryStr)
                mLogCallback?.logCat("PASSPORT", "PACEKeySpec createMRZKey")
                PACEKeySpec.createMRZKey(bacKey)
            } else {
                mLogCallback?.logCat("PASSPORT", "PACEKeySpec createCANKey")
                PACEKeySpec.createCANKey(canNumber)
            }
            // PACE parameters are looked up first in EF.CardSecurity. Any exception, including one
            // from doPACE, is only logged and leaves paceSucceeded unchanged.
            try {
                val cardSecurityFile = CardSecurityFile(
                    service.getInputStream(
                        PassportService.EF_CARD_SECURITY,
                        maxBlockSize
                    )
                )
                val securityInfoCollection = cardSecurityFile.securityInfos
                // PACEInfo entries are tried in order until one attempt returns, which sets the
                // flag. An exception from one attempt ends the loop for this file.
                for (securityInfo in securityInfoCollection) {
                    if (securityInfo is PACEInfo) {
                        service.doPACE(
                            paceKeySpec,
                            securityInfo.objectIdentifier,
                            PACEInfo.toParameterSpec(securityInfo.parameterId),
                            null
                        )
                        paceSucceeded = true
                        break
                    }
                }
            } catch (e: Exception) {
                callback.logCat(LOGTAG, e.message ?: "CardSecurityFile error")
            }
            try {
                // EF.CardAccess is consulted only when EF.CardSecurity gave no successful PACE,
                // for example because reading it threw or it listed no PACEInfo.
                if (!paceSucceeded) {
                    val cardAccessFile = CardAccessFile(
                        service.getInputStream(
                            PassportService.EF_CARD_ACCESS,
                            maxBlockSize
                        )
                    )
                    val securityInfoCollection = cardAccessFile.securityInfos
                    for (securityInfo in securityInfoCollection) {
                        if (securityInfo is PACEInfo) {
                            service.doPACE(
                                paceKeySpec,
                                securityInfo.objectIdentifier,
                                PACEInfo.toParameterSpec(securityInfo.parameterId),
                                null
                            )
                            paceSucceeded = true
                            break
                        }
                    }
                }
            } catch (e: Exception) {
                callback.logCat(LOGTAG, e.message ?: "CardAccessFile error")
            }
            // The applet is selected after the PACE attempts, with a flag telling the service
            // whether PACE succeeded.
            service.sendSelectApplet(paceSucceeded)
            callback.logCat(LOGTAG, "paceSucceeded: $paceSucceeded")

            // Without PACE, a one-byte read of EF.COM probes whether files can be read as is. BAC
            // runs only if that read throws, and a BAC failure reaches the outer catch, ending the
            // read with a null result.
            if (!paceSucceeded) {
                try {
                    callback.logCat(LOGTAG, "EF_COM----")

                    service.getInputStream(PassportService.EF_COM, maxBlockSize).read()
                } catch (e: Exception) {
                    callback.logCat(LOGTAG, "doBAC----")
                    service.doBAC(bacKey)
                }
            }


            callback.logCat(LOGTAG, "dg1File start----")
            // startTime is reset in each finally block, so every data group log shows only the
            // time spent on that group.
            var startTime: Long
            run {
                startTime = SystemClock.elapsedRealtime()
                try {
                    // Cleared first so a failure cannot leave the previous document's DG1 in place
                    // for onResult.
                    dg1File = null
                    val dg1In = service.getInputStream(PassportService.EF_DG1)
                    callback.logCat(LOGTAG, "dg1In end----${SystemClock.elapsedRealtime() - startTime}")
                    dg1File = DG1File(dg1In)
                    callback.logCat(LOGTAG, "DG1File 完成：${SystemClock.elapsedRealtime() - startTime}")
                } catch (e: Exception) {
                    dg1File = null
                    callback.logCat(LOGTAG, "DG1File 异常: ${e.message}")
                } finally {
                    startTime = SystemClock.elapsedRealtime()
                }
            }
            run {
                try {
                    dg11File = null
                    callback.logCat(LOGTAG, "dg11File start----")
                    val isDG11 = service.getInputStream(PassportService.EF_DG11)
                    dg11File = DG11File(isDG11)
                    callback.logCat(LOGTAG, "DG11File 完成：${SystemClock.elapsedRealtime() - startTime}")
                } catch (e: Exception) {
                    dg11File = null
                    callback.logCat(LOGTAG, "DG11File 异常: ${e.message}")
                } finally {
                    startTime = SystemClock.elapsedRealtime()
                }

            }
            // The photo is read only on request. When it is skipped, DG2 and the old bitmap are
            // cleared, so onResult produces no photo and doPassiveAuth hashes an empty DG2.
            if (isPassportPhoto) {
                dg2File = null
                callback.logCat(LOGTAG, "dg2File start----")
                try {
                    val dg2In = service.getInputStream(PassportService.EF_DG2)
                    dg2File = DG2File(dg2In)

                    callback.logCat(LOGTAG, "DG2File 完成：${SystemClock.elapsedRealtime() - startTime}")
                } catch (e: Exception) {
                    dg2File = null
                    // onResult assigns the bitmap field even when dg2File is null, so clearing it
                    // here keeps an earlier photo from reappearing.
                    bitmap?.recycle()
                    bitmap = null
                    callback.logCat(LOGTAG, "DG2File 异常: ${e.message}")
                } finally {
                    // The secure-messaging send sequence counter is logged after DG2 whether or
                    // not DG2 succeeded.
                    callback.logCat(LOGTAG, "getSendSequenceCounter ：${service.wrapper.sendSequenceCounter}")
                    startTime = SystemClock.elapsedRealtime()
                }
            } else {
                dg2File = null
                bitmap?.recycle()
                bitmap = null
            }

            // The SOD is read with the caller's block size, and on failure sodFile is not
            // reassigned.
            try {
                val sodIn = service.getInputStream(PassportService.EF_SOD, maxBlockSize)
                sodFile = SODFile(sodIn)

                callback.logCat(LOGTAG, "SODFile 完成：${SystemClock.elapsedRealtime() - startTime}")
            } catch (e: Exception) {
                callback.logCat(LOGTAG, "SODFile 异常: ${e.message}")
            } finally {
                startTime = SystemClock.elapsedRealtime()
            }
            doChipAuth(service)
            doPassiveAuth(context)
            startTime = SystemClock.elapsedRealtime()
            callback.logCat(LOGTAG, "decodeImage 完成：${SystemClock.elapsedRealtime() - startTime}")
            // The result is built from the fields just filled. onResult catches its own errors and
            // returns null instead of throwing.
            callback.result(onResult())
        } catch (e: Exception) {
            // Reached by any exception outside the per-file catches, such as opening the service
            // or BAC, and reports a null result.
            callback.logCat(LOGTAG, "护照读取异常：${e.message}")
            callback.result(null)
        }
    }

    /**
     * Runs Chip Authentication with each ChipAuthenticationPublicKeyInfo in DG14, passing the
     * fixed OID string as given, and sets chipAuthSucceeded once a doEACCA call returns. DG14 is
     * buffered first so the same bytes can be parsed here and later hashed by doPassiveAuth. The
     * flag is cleared up front, so an exception before the first successful doEACCA leaves it
     * false and is only logged. It must run before doPassiveAuth for DG14 to be checked there.
     */
    private fun doChipAuth(service: PassportService) {
        try {
            chipAuthSucceeded = false

            val dg14In = service.getInputStream(PassportService.EF_DG14, maxBlockSize)
             dg14Encoded = toByteArray(dg14In)

            val dg14InByte = ByteArrayInputStream(dg14Encoded)
            dg14File = DG14File(dg14InByte)
            val dg14FileSecurityInfo = dg14File?.securityInfos
            for (securityInfo in dg14FileSecurityInfo ?: emptyList()) {
                if (securityInfo is ChipAuthenticationPublicKeyInfo) {
                    service.doEACCA(
                        securityInfo.keyId,
                        "0.4.0.127.0.7.2.2.3.2.4",
                        securityInfo.objectIdentifier,
                        securityInfo.subjectPublicKey
                    )
                    chipAuthSucceeded = true
                }
            }
        } catch (e: Exception) {
            Log.w(LOGTAG, "doChipAuth 异常" + e.message)
        }
    }

    /**
     * Copies the stream to memory in 4096-byte chunks until read returns -1, closing both streams
     * in every case. On a read error the partial data is dropped and an empty array is returned,
     * so callers see zero bytes rather than an exception.
     */
    private fun toByteArray(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        try {
            val buffer = ByteArray(4096)
            var n: Int
            while (-1 != input.read(buffer).also { n = it }) {
                output.write(buffer, 0, n)
            }
            return output.toByteArray()
        } catch (e: Exception) {
            Log.w(LOGTAG, "toByteArray 异常" + e.message)
        } finally {
            try {
                input.close()
                output.close()
            } catch (e: Exception) {
                Log.w(LOGTAG, "toByteArray 输入流关闭异常" + e.message)
            }
        }
        return ByteArray(0)
    }

    /**
     * Hashes DG1, DG2 and, only after chip authentication, DG14 with the SOD's digest algorithm,
     * and compares them with the SOD's stored hashes keyed by data group number. Only if all match
     * does it load trust anchors from the "masterList" asset, validate the signer chain and verify
     * the SOD signature. passiveAuthSuccess is the result of that verify, and any exception sets
     * it false.
     */
    private fun doPassiveAuth(context: Context) {
        try {
            passiveAuthSuccess = false
            val digest = MessageDigest.getInstance(sodFile.digestAlgorithm)
            val dataHashes = sodFile.dataGroupHashes

            // DG14 takes part only when chip authentication ran, since dg14Encoded is set only
            // then. Otherwise the third condition below is skipped.
            val dg14Hash = if (chipAuthSucceeded) {
                digest.digest(dg14Encoded)
            } else {
                ByteArray(0)
            }

            // A missing DG1 or DG2 is hashed as empty input and compared like any other group.
            val dg1Encoded = dg1File?.encoded ?: ByteArray(0)
            val dg1Hash = digest.digest(dg1Encoded)
            val dg2Encoded = dg2File?.encoded ?: ByteArray(0)
            val dg2Hash = digest.digest(dg2Encoded)

            // dataHashes[n] is null when the SOD has no entry for group n, and Arrays.equals with
            // null is false, so a missing stored hash fails the check.
            if (Arrays.equals(
                    dg1Hash,
                    dataHashes[1]
                ) && Arrays.equals(
                    dg2Hash,
                    dataHashes[2]
                ) && (!chipAuthSucceeded || Arrays.equals(dg14Hash, dataHashes[14]))
            ) {
                // The asset is read as a stream of ASN.1 objects. Each must be a two-element
                // sequence whose second element is a set of certificates, and anything else
                // throws, leaving passiveAuthSuccess false.
                val `in` = ASN1InputStream(context.assets.open("masterList"))
                Log.e(LOGTAG, "doPassiveAuth File available = " + `in`.available())
                // An empty in-memory keystore of the platform default type holds the trust
                // anchors, and load(null, null) initializes it without a file.
                val keystore = KeyStore.getInstance(KeyStore.getDefaultType())
                keystore.load(null, null)
                val cf = CertificateFactory.getInstance("X.509")

                var plainObject: ASN1Primitive?
                while ((`in`.readObject().also { plainObject = it }) != null) {
                    plainObject = ASN1Sequence.getInstance(plainObject)
                    if (plainObject == null || (plainObject as ASN1Sequence).size() == 0) {
                        throw IllegalArgumentException("Null or empty sequence passed.")
                    }
                    if ((plainObject as ASN1Sequence).size() != 2) {
                        throw IllegalArgumentException(
                            "Incorrect sequence size: " + (plainObject as ASN1Sequence).size()
                        )
                    }
                    val certSet = ASN1Set.getInstance((plainObject as ASN1Sequence).getObjectAt(1))
                    for (i3 in 0 until certSet.size()) {
                        val certificate = Certificate.getInstance(certSet.getObjectAt(i3))
                        Log.e(LOGTAG, "Certificate issuer = " + certificate.issuer)
                        val pemCertificate = certificate.encoded
                        // Each certificate is re-parsed through the X.509 CertificateFactory so
                        // the keystore receives a java.security.cert.Certificate. Its alias is its
                        // position in the set.
                        val javaCertificate = cf.generateCertificate(
                            ByteArrayInputStream(pemCertificate)
                        ) as java.security.cert.Certificate
                        keystore.setCertificateEntry(i3.toString() + "", javaCertificate)
                    }
                }
                val docSigningCertificates = sodFile.docSigningCertificates
                // checkValidity throws for any signer certificate outside its validity period,
                // which aborts passive authentication through the catch.
                for (docSigningCertificate in docSigningCertificates) {
                    docSigningCertificate.checkValidity()
                }
                // The signer certificates form the path that PKIX validates against the keystore
                // anchors, with CRL checks off. validate throws if no chain to an anchor is found.
                val cp = cf.generateCertPath(docSigningCertificates)
                val pkixParameters = PKIXParameters(keystore) // Set trust anchors to keystore
                pkixParameters.isRevocationEnabled = false // Disable CRL checks

                val cpv = CertPathValidator.getInstance(CertPathValidator.getDefaultType())
                cpv.validate(cp, pkixParameters as CertPathParameters)
                //signature
                val docSigningCertificate = sodFile.docSigningCertificate
                var sodDigestEncryptionAlgorithm = docSigningCertificate.sigAlgName
                var isSSA = false
                // That algorithm name is replaced by SHA256withRSA/PSS and given explicit PSS
                // parameters: SHA-256 digest, MGF1 with SHA-256, a 32-byte salt and trailer field
                // 1.
                if (sodDigestEncryptionAlgorithm == "SSAwithRSA/PSS") {
                    sodDigestEncryptionAlgorithm = "SHA256withRSA/PSS"
                    isSSA = true
                }
                val sign = Signature.getInstance(sodDigestEncryptionAlgorithm)
                if (isSSA) {
                    sign.setParameter(
                        PSSParameterSpec(
                            "SHA-256",
                            "MGF1",
                            MGF1ParameterSpec.SHA256,
                            32,
                            1
                        )
                    )
                }
                // Verifies the signer's encryptedDigest over eContent, the signed content that
                // carries the data group hashes compared above.
                sign.initVerify(docSigningCertificate)
                sign.update(sodFile.eContent)
                passiveAuthSuccess = sign.verify(sodFile.encryptedDigest)
            }
        } catch (e: Exception) {
            passiveAuthSuccess = false
            Log.w(LOGTAG, "doPassiveAuth 异常" + e.message)
        }
    }

    /**
     * Replaces the stored DG1, DG2 and DG11 so onResult can build a result from data groups
     * obtained elsewhere. The SOD, flags, bitmap and readStartTime are left as they are.
     */
    fun setDgFile(
        dg1File: DG1File?,
        dg2File: DG2File?,
        dg11File: DG11File?
    ) {
        this.dg1File = dg1File
        this.dg2File = dg2File
        this.dg11File = dg11File
    }

    /**
     * Builds an TalvaDex from the stored fields and returns null if any step throws, such as an
     * MRZ line shorter than a fixed position expects. When dg1File is null, mrzInfo.toString()
     * yields "null" in Kotlin, so no prefixed branch matches and the else branch leaves the MRZ
     * fields at their defaults.
     */
    fun onResult(): TalvaDex? {
        return try {
            var mrzInfo: MRZInfo? = null
            mrzInfo = dg1File?.mrzInfo
            val talvaDex = TalvaDex()
            talvaDex.nameOfHolder = dg11File?.nameOfHolder ?: ""
            val mrzInfoString = mrzInfo.toString()
            // Documents starting with CR, CT, CS or CD are parsed by fixed MRZ positions
            if (mrzInfoString.startsWith("CR")) {
                talvaDex.nationality = "CHN"
                val mrzInfoLines = mrzInfoString.split("\n")

                // documentNumber is characters 2 to 10 of the first line, nine characters. Expiry
                // (15 to 20) and birth date (23 to 28) are six characters each.
                talvaDex.documentNumber = mrzInfoLines[0].substring(2, 11)

                talvaDex.dateOfExpiry = mrzInfoLines[0].substring(15, 21)

                // The sex letter at index 22 maps F to FEMALE and M to MALE. Anything else,
                // including a line too short to hold it, becomes UNKNOWN.
                talvaDex.gender = try {
                    val sex = mrzInfoLines[0].substring(22, 23)

                    if (sex.startsWith("F")) {
                        Gender.FEMALE.name
                    } else if (sex.startsWith("M")) {
                        Gender.MALE.name
                    } else {
                        Gender.UNKNOWN.name
                    }
                } catch (e: Exception) {
                    Gender.UNKNOWN.name
                }
                talvaDex.dateOfBirth = mrzInfoLines[0].substring(23, 29)

                // The identity number is characters 19 to 27 of the second line, with '<' fillers
                // and parentheses removed.
                talvaDex.idNumber = mrzInfoLines[1].substring(19, 28).replace("<", "").replace("(", "").replace(")", "")
                val nameStrings = mrzInfoLines[2]

                // The name splits at the first "<<". For "AAA<<BBB<CCC<<" firstGat is 3, primary
                // is "AAA" and secondary is "BBBCCC", since every '<' is dropped. Without "<<"
                // indexOf gives -1, substring throws and onResult returns null.
                val firstGat = nameStrings.indexOf("<<")
                talvaDex.primaryIdentifier = nameStrings.substring(0, firstGat).replace("<","")
                talvaDex.secondaryIdentifier = nameStrings.substring(firstGat).replace("<","")
            } else if (mrzInfoString.startsWith("CT")) {
                talvaDex.nationality = "CHN"
                val mrzInfoLines = mrzInfoString.split("\n")

                // documentNumber takes eight characters (2 to 9), the identity number spans 19 to
                // 28, and the name uses only the first 26 characters of the third line.
                talvaDex.documentNumber = mrzInfoLines[0].substring(2, 10)

                talvaDex.dateOfExpiry = mrzInfoLines[0].substring(15, 21)

                talvaDex.gender = try {
                    val sex = mrzInfoLines[0].substring(22, 23)

                    if (sex.startsWith("F")) {
                        Gender.FEMALE.name
                    } else if (sex.startsWith("M")) {
                        Gender.MALE.name
                    } else {
                        Gender.UNKNOWN.name
                    }
                } catch (e: Exception) {
                    Gender.UNKNOWN.name
                }
                talvaDex.dateOfBirth = mrzInfoLines[0].substring(23, 29)

                talvaDex.idNumber = mrzInfoLines[1].substring(19, 29).replace("<", "").replace("(", "").replace(")", "")
                val nameStrings = mrzInfoLines[2].substring(0,26)

                val firstGat = nameStrings.indexOf("<<")
                talvaDex.primaryIdentifier = nameStrings.substring(0, firstGat).replace("<","")
                talvaDex.secondaryIdentifier = nameStrings.substring(firstGat).replace("<","")
            } else if (mrzInfoString.startsWith("CS") || mrzInfoString.startsWith("CD")) {
                talvaDex.nationality = "CHN"
                val mrzInfoLines = mrzInfoString.split("\n")

                talvaDex.documentNumber = mrzInfoLines[0].substring(2, 11)

                talvaDex.dateOfExpiry = mrzInfoLines[0].substring(13, 19)

                talvaDex.dateOfBirth = mrzInfoLines[0].substring(21, 27)

                val nameStrings = mrzInfoLines[1].substring(12)

                val firstGat = nameStrings.indexOf("<<")
                talvaDex.primaryIdentifier = nameStrings.substring(0, firstGat)
                talvaDex.secondaryIdentifier = nameStrings.substring(firstGat).replace("<","")
                talvaDex.gender = try {
                    if (mrzInfoLines[2].startsWith("F")) {
                        Gender.FEMALE.name
                    } else if (mrzInfoLines[2].startsWith("M")) {
                        Gender.MALE.name
                    } else {
                        Gender.UNKNOWN.name
                    }
                } catch (e: Exception) {
                    Gender.UNKNOWN.name
                }
            } else {
                // Other documents take the fields JMRTD parsed from DG1. personNumber is set only
                // on this path, while idNumber is set only in the prefixed branches.
                mrzInfo?.apply {
                    talvaDex.gender = gender?.name ?: ""
                    talvaDex.primaryIdentifier = primaryIdentifier
                    talvaDex.secondaryIdentifier = secondaryIdentifier
                    talvaDex.nationality = nationality
                    talvaDex.dateOfBirth = dateOfBirth
                    talvaDex.dateOfExpiry = dateOfExpiry
                    talvaDex.documentNumber = documentNumber
                    talvaDex.personNumber = personalNumber
                }
            }


            // The raw MRZ text and the stored authentication flags are attached in every case,
            // including the text "null" when DG1 is missing.
            talvaDex.mrz = mrzInfoString
            talvaDex.passiveAuth = passiveAuthSuccess
            talvaDex.chipAuth = chipAuthSucceeded

            // Only the first face image across all FaceInfo records is decoded. The previous
            // bitmap is recycled first, and a decode failure leaves bitmap null rather than
            // failing the result.
            dg2File?.apply {
                try {
                    bitmap?.recycle()
                    bitmap = null
                    var faceImageInfo: FaceImageInfo? = null

                    val allFaceImageInfo: MutableList<FaceImageInfo> = ArrayList<FaceImageInfo>()
                    for (faceInfo in faceInfos) {
                        allFaceImageInfo.addAll(faceInfo.faceImageInfos)
                    }

                    if (allFaceImageInfo.isNotEmpty()) {
                        faceImageInfo = allFaceImageInfo.iterator().next()

                        // Exactly imageLength bytes are read with readFully, which throws if the
                        // stream ends early. The copy is then decoded by
                        // TalvaDexImage.decodeImage according to the image's MIME type.
                        val imageLength = faceImageInfo.imageLength
                        val dataInputStream = DataInputStream(faceImageInfo.imageInputStream)
                        val buffer = ByteArray(imageLength)
                        dataInputStream.readFully(buffer, 0, imageLength)

                        val inputStream: InputStream = ByteArrayInputStream(buffer, 0, imageLength)
                        mLogCallback?.logCat("PASSPORT", "照片类型: ${faceImageInfo.mimeType}   imageLength: ${imageLength}")
                        val mimeType = faceImageInfo.mimeType

                        bitmap = TalvaDexImage.decodeImage(mimeType, inputStream)
                    }
                } catch (e: Exception) {
                    bitmap?.recycle()
                    bitmap = null
                }
            }
            // bitmap is copied even when dg2File is null, so a copy of whatever the field holds
            // becomes headBitmap. startReadTask clears it when no photo was read.
            talvaDex.headBitmap = bitmap?.let { it.copy(it.config ?: Bitmap.Config.ARGB_8888, false) }

            // Any photo is also re-encoded as JPEG at quality 100 into image, so callers get JPEG
            // bytes whatever the source format.
            talvaDex.headBitmap?.run {
                val b = ByteArrayOutputStream();
                compress(Bitmap.CompressFormat.JPEG, 100, b);
                talvaDex.image = b.toByteArray()
            }
            // duration spans from readStartTime to now, covering card I/O and decoding. After
            // setDgFile alone it counts from the last startReadTask, or from 0 if none ran.
            val time = SystemClock.elapsedRealtime() - readStartTime
            talvaDex.duration = time
            talvaDex
        }
        catch (e: Exception) {
            null
        }

    }

    /**
     * Receives the APDU and photo trace lines registered through setLogCallback.
     */
    fun interface LogCallback {
        fun logCat(tag: String, msg: String)
    }
}
