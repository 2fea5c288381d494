/*
 * Runs a passport read through a USB HID card reader. init stores the server, app id and device
 * id, then opens the USB device. The two read entry points store either the document-number and
 * date triple or a CAN, plus the listener, and go through startReading4 into searchCard.
 * searchCard either reports a cached result or submits a worker that polls the reader until a card
 * answers the selection command, then hands off to FindCardTask through onUsbDataReceived. The
 * inherited stopRequested flag, readTask future and mainHandler are shared by that worker,
 * readCardStop and readCardReleaseDestory, which stop or tear down a read.
 */
package app.passport.templates.task

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import talvadex.read.TalvadexReader
import app.card.reader2.ApduTemplates
import app.idcard.socket.SocketManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.usb_dk.UsbHidDevicedk
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils

/**
 * Also acts as its own ApduTransceiver, so startReading can pass this object to runPassportSession
 * and have each APDU routed through transceive.
 */
class UsbDkPassportReader() : TalvadexReader(), TalvadexReader.ApduTransceiver {
    @Volatile
    var stopped = false
    @Volatile
    private var searchGeneration = 0
    /**
     * Log tag, used by onUsbDataReceived through the reader reference.
     */
    val tag: String

    /**
     * Runs on construction and overwrites the process-wide Constant.READCARD_TYPE, so the most
     * recently constructed reader sets the type everywhere.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.USB_DK_PASSPORT
        tag = "ReadCardUSBDKPassport"
    }

    /**
     * The server address is saved only when ip is non-empty and port is non-zero; otherwise the
     * values already in Constant and SpManager stay. The USB device is opened last, and the result
     * goes to initListener.
     */
    public override fun init(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        context.applicationContext
        Constant.SNH = appid
        val deviceId = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        SpManager.appid = appid
        UsbHidDevicedk.instance.initDevice(context,appid, initListener)
    }


    /**
     * Clears canNumber so that only the document-number and date triple is set for this read. Only
     * exceptions thrown before the worker is submitted reach the catch block; failures inside the
     * worker are reported through reportStatus.
     */
    override fun readPassportWithIntent(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener,
    ) {
        super.readPassportWithIntent(context,intent,documentNumberStr,dateOfBirthStr,dateOfExpiryStr,readCardListener)
        try {
            context.applicationContext
            documentNumber = documentNumberStr
            dateOfBirth = dateOfBirthStr
            dateOfExpiry = dateOfExpiryStr
            canNumber = ""
            this@UsbDkPassportReader.readCardListener = readCardListener
            startReading4()
        } catch (e: Exception) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
        }
    }




    /**
     * The reverse of readPassportWithIntent: the three MRZ fields are emptied and only canNumber
     * is set.
     */
    override fun readCanWithIntent(context: Context, intent: Intent, canNumber: String, readCardListener: ReadCardListener) {
        super.readCanWithIntent(context, intent, canNumber, readCardListener)
        try {
            context.applicationContext
            documentNumber = ""
            dateOfBirth = ""
            dateOfExpiry = ""
            this@UsbDkPassportReader.canNumber = canNumber
            this@UsbDkPassportReader.readCardListener = readCardListener
            startReading4()
        } catch (e: Exception) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
        }
    }
    /**
     * Copies the connection and both endpoints from the UsbHidDevicedk singleton into the
     * UsbApduTransport singleton. runPassportSession's APDUs then go out through transceive on
     * that same connection.
     */
    override fun startReading() {
        val usbConnection = UsbHidDevicedk.instance.usbConnection
        val mInUsbEndpoint = UsbHidDevicedk.instance.mInUsbEndpoint
        val mOutUsbEndpoint = UsbHidDevicedk.instance.mOutUsbEndpoint
        val newConnection = usbConnection
        val newInEndpoint = mInUsbEndpoint
        val newOutEndpoint = mOutUsbEndpoint
        UsbApduTransport.initApdu.connection = newConnection
        UsbApduTransport.initApdu.inEndpoint = newInEndpoint
        UsbApduTransport.initApdu.outEndpoint = newOutEndpoint
        // FindCardTask marked the search stopped; the session runs until a stop or its end.
        stopRequested = false
        runPassportSession(this)
    }

    /**
     * Removing all mainHandler callbacks also drops the pending 5-second card-search timeout.
     * Setting stopRequested makes the worker loops return at their next check. The select template
     * is written and 64 bytes are read back before the socket is closed and any unfinished worker
     * is cancelled with interruption.
     */
    override fun readCardStop() {
        super.readCardStop()
        mainHandler.removeCallbacksAndMessages(null);

        stopRequested = true
        readCardListener = null
        val usbHidDevice = UsbHidDevicedk.instance
        usbHidDevice.usbWriteMsg(ApduTemplates.selectCommandTemplate)
        usbHidDevice.usbReadMsg(64)
        SocketManager.closeSocket()
        readTask?.takeIf { !it.isDone }?.cancel(true)
    }

    /**
     * Clears the cached passportData, so the cache path in searchCard cannot match again. Setting
     * OPEN_USB to false makes later searchCard calls report the USB error until the device is
     * reopened.
     */
    override fun readCardReleaseDestory() {
        passportData = null
        readCardListener = null
        Constant.OPEN_USB = false
        readTask?.takeIf { !it.isDone }?.cancel(true)
        UsbHidDevicedk.instance.restartUsb()
        UsbHidDevicedk.instance.closeUsb()

    }

    /**
     * Wraps the APDU, sends it with a fixed 200 ms wait, and returns the second element of the
     * transport's result pair, which may be null.
     */
    override fun transceive(byteArray: ByteArray, timeoutMs: Int): ByteArray? {
        val newInstance = UsbApduTransport.initApdu

        return newInstance.sendAndReceive(newInstance.wrapApdu(byteArray), 200).second

    }

    /**
     * Resets retryCount so the card-detection loop in searchCard starts with its full four
     * attempts. Any synchronous failure closes the socket and is reported as an unknown error.
     */
    fun startReading4() {
        try {
            stopRequested = false
            LogUtils.i(tag, "开启任务")
            if (stopRequested) return
            retryCount = 0
            searchCard(false)
        } catch (e: Exception) {
            SocketManager.closeSocket()
            reportStatus(StatusCode.READCARD_FAILE.code, StatusCode.UNKONW_ERROR.msg + StatusCode.UNKONW_ERROR.code)
        }
    }


    /**
     * Closes the socket and cancels any unfinished worker first, so only one search runs at a
     * time. When mRestart is true, startTime is kept, so the reported duration counts from the
     * first attempt.
     */
    fun searchCard(mRestart: Boolean) {
        val generation = ++searchGeneration
        SocketManager.closeSocket()
        readTask?.takeIf { !it.isDone }?.cancel(true)


        if (!Constant.OPEN_USB) { // USB异常，检查USB设备
            reportStatus(StatusCode.READCARD_FAILE.code, "USB异常，请检查设备${StatusCode.USB_NOINTERFACE_CODE.code}")
            return
        }
        if (!mRestart) {
            startTime = SystemClock.elapsedRealtime()
        }
        /**获取到读卡任务后，判断是否开启缓存  如果开启 则可从缓存获取数据  */
        if (Constant.isOpenLocalCache) {
            // Cache hit example: a read with the same number and dates as the stored passportData
            // reports success immediately, with duration set to now minus startTime, and posts
            // message 1001 without touching the card.
            if (passportData?.documentNumber == documentNumber && passportData?.dateOfBirth == dateOfBirth && passportData?.dateOfExpiry == dateOfExpiry) {
                passportData?.duration = SystemClock.elapsedRealtime() - startTime
                reportStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                mainHandler.sendEmptyMessage(1001);
                stopRequested = true
                return
            }
        }
        passportData = null
        readTask = executor.submit(object : Runnable {
            override fun run() {
                if (stopRequested) return
                try {
                    if (!mRestart) {
                        UsbHidDevicedk.instance.usbReadOtherMsg()
                        reportStatus(
                            StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg
                        )
                        // At most four attempts: each miss increments retryCount and sleeps 100
                        // ms, so a reader that never gives the expected reply fails after about
                        // 400 ms of sleep plus up to four 200 ms reads.
                        var insert = false
                        do {
                            if (stopRequested) return
                            UsbHidDevicedk.instance.usbWriteMsg(ApduTemplates.selectWithPadding)
                            val msg = UsbHidDevicedk.instance.usbReadMsg(64, 200)
                            if (msg != null && BytesUtils.bytesToHexString(msg).startsWith("0400649000"))
                                insert = true
                            if (insert) break
                            retryCount++
                            Thread.sleep(100)
                        } while (retryCount < 4)
                        retryCount = 0
                        if (!insert) {
                            reportStatus(
                                StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg
                            )
                            reportStatus(
                                StatusCode.READCARD_FAILE.code, "读卡失败，自动寻卡开启失败"
                            )
                            return
                        }
                        LogUtils.i("readcard", "开启自动寻卡，寻卡中")
                        /**
                         * 读卡协议头
                         */
                        if (!Constant.isNeedMoveCard) {
                            UsbHidDevicedk.instance.usbWriteMsg(
                                ApduTemplates.readHeader
                            )
                            UsbHidDevicedk.instance.usbReadMsg(64, 100)
                        }
                        var currReadModel = false
                        // These values are held in an array and a captured var so the delayed
                        // timeout runnable can see what the polling loop wrote.
                        val status = intArrayOf(0)
                        var passportResponseAPDU: ByteArray? = null
                        // Timeout guard: if no card status has been seen or no 9000 reply has
                        // arrived within 5000 ms, this reports failure and sets stopRequested,
                        // which ends the loop below at its next check.
                        mainHandler.postDelayed(object : Runnable {
                            override fun run() {
                                if (generation == searchGeneration && (status[0] == 0 || passportResponseAPDU == null)) {
                                    reportStatus(
                                        StatusCode.FIND_CARD_FAIL.code,
                                        StatusCode.FIND_CARD_FAIL.msg
                                    )
                                    reportStatus(
                                        StatusCode.READCARD_FAILE.code, StatusCode.FIND_CARD_FAIL.msg
                                    )
                                    stopRequested = true
                                }
                            }
                        }, 5000)
                        val bytesCard = BytesUtils.hexStringToBytes("00A4040C07A0000002471001")
                        // poll until a card is present and answers the selection with 9000
                        while (!currReadModel) {
                            if (stopRequested) return

                            val response =
                                UsbHidDevicedk.instance.usbReadDKMsg(64, 100)
                            val receiveCode = response.first
                            // Only a 0x63 response code with a payload is examined. Its first byte
                            // becomes the status, and the selection command is sent only when that
                            // byte is 0x01 or 0x02.
                            if (receiveCode != null && receiveCode == (0x63).toByte() && response.second != null) {
                                val cardBack = response.second!!
                                val regCode = cardBack[0].toInt()
                                status[0] = regCode
                                if (regCode.toByte() == (0x02).toByte() || regCode.toByte() == (0x01).toByte()) {
                                    UsbHidDevicedk.instance.usbWriteDKAPDUMsg(bytesCard)
                                    val selectResponse =
                                        UsbHidDevicedk.instance.usbReadDKMsg(64, 100)
                                    if (selectResponse.second != null) {
                                        if (BytesUtils.bytesToHexString(selectResponse.second as ByteArray) == "9000") {
                                            currReadModel = true
                                            passportResponseAPDU =
                                                selectResponse.second as ByteArray
                                        }
                                    }
                                }
                            } else {
                                // Any other response clears the stored reply, so the timeout sees
                                // no answer unless a later poll succeeds.
                                passportResponseAPDU = null
                            }
                        }
                        if (stopRequested) return
                        Constant.count = 0
                        // The worker ends here; the card status and the 9000 reply are passed on
                        // to start FindCardTask.
                        onUsbDataReceived(this@UsbDkPassportReader, regCode = status[0], passportResponseAPDU)
                    }
                } catch (e: Exception) {
                    reportStatus(
                        StatusCode.READCARD_FAILE.code, "未知异常" + e.message
                    )
                    stopRequested = true
                }
            }
        })
    }
    companion object {
        /**
         * Only non-empty data submits FindCardTask, replacing readTask so that stop and release
         * cancel the new task. With null or empty data nothing is submitted and no status is
         * reported.
         */
        fun onUsbDataReceived(reader: UsbDkPassportReader, regCode: Int, data: ByteArray?) {
            if (data != null && data.isNotEmpty()) {
                LogUtils.i(reader.logTag, "收到数据:" + BytesUtils.bytesToHexString(data))
                reader.readTask = reader.executor.submit(FindCardTask(reader))
            }
        }
    }
}
