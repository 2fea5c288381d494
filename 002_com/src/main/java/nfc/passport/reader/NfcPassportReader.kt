/*
 * Drives an NFC passport read. `init` first checks the device's NFC adapter and device id, then
 * stores the server settings and an `appId&nfc&deviceId` string. Each read entry point takes a
 * Tag, either from an Intent or directly, and accepts it only when it lists IsoDep or has no tech
 * list. It then installs an abort-on-lost-tag error listener, opens a fresh IsoDep, stores the
 * document keys or the CAN, and schedules a ReadCardTask. The reader is also the APDU transceiver
 * and forwards commands over the current IsoDep. Inherited fields such as `readTask`,
 * `stopRequested`, `startTime` and `sessionId` carry state between calls, so each new read cancels
 * the earlier task and closes the socket first.
 */
package nfc.passport.reader

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.SystemClock
import android.text.TextUtils
import app.idcard.socket.SocketManager
import app.nfc.m1.NfcTransceiver
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.NFCErrorListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.TurnsUtils
import talvadex.read.TalvadexReader

class NfcPassportReader : TalvadexReader(), TalvadexReader.ApduTransceiver {

    init {
        // This writes a process-wide setting on every construction rather than per read, so the
        // NFC passport type applies from the moment a reader is created.
        Constant.READCARD_TYPE = ReadCardType.NFC_PASSPORT
    }

    val logTag2: String = "NfcPassportManager"
    /**
     * This is the card connection for the current read, and it is null until a tag arrives; while
     * it is null, `transceive` returns null.
     */
    var isoDep: IsoDep? = null

    override fun init(context: Context, appId: String, ip: String, port: Int, initListener: InitListener) {
        val appContext = context.applicationContext
        val defaultAdapter = NfcAdapter.getDefaultAdapter(context)
        // The checks run in order: a missing adapter fails first, then a disabled one, and only
        // when both pass does init go on to the device id.
        val check = if (defaultAdapter == null) {
            Pair(false, "请确认设备是否支持NFC功能")
        } else if (!defaultAdapter.isEnabled) {
            Pair(false, "设备NFC功能未开启")
        } else {
            Pair(true, "")
        }
        if (!check.first) {
            initListener.onResponse(StatusCode.ININ_FAILE.code, check.second)
            return
        }
        // An empty device id fails init with no message, because the id is part of the SNH string
        // built below.
        val deviceId = DevicesUtils.getDeviceId(context)
        if (TextUtils.isEmpty(deviceId)) {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
            return
        }

        // Server settings are overwritten only when both a non-empty ip and a non-zero port are
        // given; passing "" or 0 keeps whatever Constant and SpManager already hold.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }

        // For example, appId "A1" and device id "D9" give "A1&nfc&D9", which is stored in both
        // Constant and SpManager.
        Constant.SNH = "${appId}&nfc&${deviceId}"

        SpManager.SNH = Constant.SNH
        SpManager.appid = appId
        SpManager.deviceId = deviceId
        initListener.onResponse(StatusCode.ININ_OK.code)
    }

    override fun readPassportWithIntent(
        context: Context,
        intent: Intent,
        documentNumber: String,
        dateOfBirth: String,
        dateOfExpiry: String,
        readCardListener: ReadCardListener
    ) {
        super.readPassportWithIntent(context, intent, documentNumber, dateOfBirth, dateOfExpiry, readCardListener)
        try {
            // This clears any CAN left by an earlier CAN read, so this read is keyed only by the
            // document number and dates.
            canNumber = ""
            val tag: Tag? = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
            // If the intent carries no tag, nothing happens and the listener gets no callback.
            tag?.let {
                readPassportWithTag(context, it, documentNumber, dateOfBirth, dateOfExpiry, readCardListener)
            }
        } catch (e: Exception) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
        }
    }

    override fun readPassportWithTag(
        context: Context,
        tag: Tag,
        documentNumber: String,
        dateOfBirth: String,
        dateOfExpiry: String,
        readCardListener: ReadCardListener
    ) {
        // The variable is declared outside the try so the tech list is still usable after the
        // first catch returns.
        val tags: Array<String>?
        try {
            canNumber = ""
            tags = tag.techList
        } catch (e: Exception) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
            return
        }
        try {
            // Logging the tech list must not stop the read, so a serialisation failure logs an
            // error and falls back to an empty string.
            val tagStr = try {
                JsonUtils.gson.toJson(tags)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "数据解析错误： ${e.message}")
                ""
            }
            LogUtils.i(logTag2, "NFC标签： $tagStr")
            // A null tech list is let through, as is any list that names
            // `android.nfc.tech.IsoDep`; any other tag is reported as unsupported and the read
            // stops.
            if (tags == null || tags.contains(IsoDep::class.java.name)) {
                val errorListener = object : NFCErrorListener {
                    override fun onError(error: String) {
                        val lowercaseMessage = error.lowercase()
                        // Only these two lowercase fragments abort the read; any other error text
                        // passed to this listener is ignored.
                        if (lowercaseMessage.contains("tag was lost")
                            || lowercaseMessage.contains("is out of date")
                        ) {
                            // The abort marks the session stopped, closes the socket, reports
                            // failure, and interrupts the running task if it has not finished.
                            stopRequested = true
                            SocketManager.closeSocket()
                            reportStatus(
                                StatusCode.READCARD_FAILE.code,
                                StatusCode.READCARD_FAILE.msg
                            )
                            readTask?.let {
                                if (!it.isDone) {
                                    it.cancel(true)
                                }
                            }
                        }
                    }
                }
                // The listener is registered on NfcTransceiver itself, so each new read replaces
                // the one set by the previous read.
                NfcTransceiver.errorListener = errorListener
            } else {
                readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "不支持的标签")
                return
            }
        } catch (e: Exception) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
            return
        }
        try {
            // This closes the previous tag's connection, and any failure is swallowed so it cannot
            // block the new read.
            isoDep?.close()
        } catch (ignored: Exception) {
        }
        try {
            // The keys and listener are stored before `startReading2`, because the submitted
            // ReadCardTask reads them on the executor thread.
            isoDep = IsoDep.get(tag)
            this.documentNumber = documentNumber
            this.dateOfBirth = dateOfBirth
            this.dateOfExpiry = dateOfExpiry
            this.readCardListener = readCardListener
            startReading2()
        } catch (e: Exception) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
        }
    }

    override fun readCanWithIntent(
        context: Context,
        intent: Intent,
        can: String,
        readCardListener: ReadCardListener
    ) {
        super.readCanWithIntent(context, intent, can, readCardListener)
        try {
            val tag: Tag? = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
            tag?.let {
                readCanWithTag(context, it, can, readCardListener)
            }
        } catch (e: Exception) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
        }
    }

    override fun readCanWithTag(
        context: Context,
        tag: Tag,
        can: String,
        readCardListener: ReadCardListener
    ) {
        // Unlike `readPassportWithTag`, this path calls the superclass method before doing its own
        // tag checks.
        super.readCanWithTag(context, tag, can, readCardListener)
        val tags: Array<String>?
        try {
            tags = tag.techList
        } catch (e: Exception) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
            return
        }
        try {
            val tagStr = try {
                JsonUtils.gson.toJson(tags)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "数据解析错误： ${e.message}")
                ""
            }
            LogUtils.i(logTag2, "NFC标签： $tagStr")
            if (tags == null || tags.contains(IsoDep::class.java.name)) {
                val errorListener = object : NFCErrorListener {
                    override fun onError(error: String) {
                        val lowercaseMessage = error.lowercase()
                        if (lowercaseMessage.contains("tag was lost")
                            || lowercaseMessage.contains("is out of date")
                        ) {
                            stopRequested = true
                            SocketManager.closeSocket()
                            reportStatus(
                                StatusCode.READCARD_FAILE.code,
                                StatusCode.READCARD_FAILE.msg
                            )
                            readTask?.let {
                                if (!it.isDone) {
                                    it.cancel(true)
                                }
                            }
                        }
                    }
                }
                NfcTransceiver.errorListener = errorListener
            } else {
                readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "不支持的标签")
                return
            }
        } catch (e: Exception) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
            return
        }
        try {
            isoDep?.close()
        } catch (ignored: Exception) {
        }
        try {
            isoDep = IsoDep.get(tag)
            // The document keys are cleared and only the CAN is set, which mirrors
            // `readPassportWithTag` so that no keys from a previous passport read remain.
            documentNumber = ""
            dateOfBirth = ""
            dateOfExpiry = ""
            canNumber = can
            this.readCardListener = readCardListener
            startReading2()
        } catch (e: Exception) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
        }
    }

    override fun startReading() {
        // The whole session is delegated to `runPassportSession`, passing this reader, which also
        // acts as the ApduTransceiver.
        runPassportSession(this)
    }

    /**
     * The timeout argument is not passed on; commands go through NfcTransceiver on the current
     * IsoDep, and null is returned when no IsoDep is held.
     */
    override fun transceive(command: ByteArray, timeout: Int): ByteArray? {
        return isoDep?.let {
            NfcTransceiver.transceive(it, command)
        }
    }

    /**
     * This clears the stop flag left by the previous session and then schedules a new task; any
     * exception closes the socket and reports the unknown-error message with its code appended.
     */
    fun startReading2() {
        try {
            stopRequested = false
            LogUtils.i(logTag2, "开启任务")
            if (stopRequested) {
                return
            }
            scheduleReadTask(this)
        } catch (e: Exception) {
            SocketManager.closeSocket()
            reportStatus(StatusCode.READCARD_FAILE.code, StatusCode.UNKONW_ERROR.msg + StatusCode.UNKONW_ERROR.code)
        }
    }

    companion object {
        /**
         * An unfinished earlier task is cancelled and the socket closed before the new task is
         * submitted, so the earlier read's work is interrupted first.
         */
        fun scheduleReadTask(
            reader: NfcPassportReader,
            notifyStatus: Boolean = false
        ) {
            //清理缓存任务
            reader.readTask?.let {
                if (!it.isDone) {
                    it.cancel(true)
                }
            }

            SocketManager.closeSocket()

            // With `notifyStatus` false this is a new session, so the clock and a 16-character
            // random session id are reset; with true, the existing `startTime` and `sessionId`
            // carry over.
            if (!notifyStatus) {
                reader.startTime = SystemClock.elapsedRealtime()
                reader.sessionId = TurnsUtils.generateRandomAlphaNumericString(16)
            }
            val job = ReadCardTask(reader, notifyStatus)
            // The Future is kept so that later scheduling and the error listeners can cancel this
            // task.
            reader.readTask = reader.executor.submit(job)
        }
    }

}
