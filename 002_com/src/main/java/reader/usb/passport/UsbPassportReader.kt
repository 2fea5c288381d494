/*
 * Reads an talvaDex through a USB HID card reader. init stores the server address and app id,
 * then opens the HID device. readPassportWithIntent stores the access keys and the listener, then
 * calls startTask, which hands off to submitFindCardTask. That method either reports cached
 * passport data again or submits a worker to the inherited executor, which turns on auto scan,
 * checks the reply and polls for a card before registering this reader with SocketManager.
 * stopRequested, retryCount and readTask are shared between the caller thread and that worker, and
 * readCardStop or readCardReleaseDestory cancel the worker.
 */
package reader.usb.passport

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import talvadex.read.TalvadexReader
import app.idcard.socket.SocketManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils

class UsbPassportReader : TalvadexReader(), TalvadexReader.ApduTransceiver {

    /**
     * Runs on every construction, so creating an instance switches the global reader type to USB
     * passport.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.USB_PASSPORT
    }

    override val logTag = "ReadCardUSBPassport"

    /**
     * Starts as true, so the first startTask sends a command only when Constant.isNeedMoveCard is
     * false.
     */
    @Volatile
    var lastNeedMoveCard = true

    /**
     * Hex string of the last card reply that was accepted; together with lastFindTime it filters
     * repeated finds in the worker.
     */
    @Volatile
    var lastCardId = ""

    @Volatile
    var lastFindTime = SystemClock.elapsedRealtime()

    override fun init(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        // The stored server address changes only when both values are given; an empty ip or a port
        // of 0 keeps the previous one.
        if (ip.isNotEmpty() && port != 0){
            Constant.apply {
                this.SOCKETIP = ip
                this.PORT = port
            }
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }

        Constant.SNH = appid
        SpManager.deviceId = DevicesUtils.getDeviceId(context)
        SpManager.appid = appid
        UsbHidDevice.instance.initDevice(context, appid, initListener)
    }

    override fun readPassportWithIntent(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        super.readPassportWithIntent(context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
        // The setters and startTask may throw; any exception goes to the listener as a read
        // failure instead of reaching the caller.
        try {
            documentNumber = documentNumberStr
            dateOfBirth = dateOfBirthStr
            dateOfExpiry = dateOfExpiryStr
            this.readCardListener = readCardListener
            startTask()
        } catch (e: Exception) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
        }
    }

    override fun startReading() {
        runPassportSession(this)
    }

    override fun isConnected(): Boolean {
        return Constant.OPEN_USB
    }

    override fun readCardStop() {
        super.readCardStop()
        // Drops pending messages, such as the 1001 posted on a cache hit, so they are not handled
        // after stop.
        mainHandler.removeCallbacksAndMessages(null)
        readCardListener = null
        LogUtils.i(logTag, "读卡关闭")

        // cancel(true) interrupts the worker, which can cut short the sleeps in its polling loops.
        if (readTask?.isDone == false) {
            readTask?.cancel(true)
        }
    }

    override fun readCardReleaseDestory() {
        passportData = null
        readCardListener = null
        Constant.OPEN_USB = false
        UsbHidDevice.instance.apply {
            restartUsb()
            closeUsb()
        }
        if (readTask?.isDone == false) {
            readTask?.cancel(true)
        }
    }

    /**
     * Used as the APDU exchange for the passport session: it writes the command and returns the
     * reply from readAPDUData unchecked; the timeout argument is not passed on.
     */
    override fun transceive(byteArray: ByteArray, timeout: Int): ByteArray? {
        val hidDevice = UsbHidDevice.instance
        hidDevice.sendAPDU(byteArray)
        return hidDevice.readAPDUData(isDelStatusCode = false)
    }

    fun startTask() {
        try {
            stopRequested = false
            LogUtils.i(logTag, "开启任务")
            if (stopRequested) return
            // Each start gets a fresh retry budget for the write and read loops in the worker.
            retryCount = 0

            // The move-card command is sent only when the setting differs from the last one sent,
            // so repeated starts with the same setting send nothing.
            if (lastNeedMoveCard != Constant.isNeedMoveCard) {
                lastNeedMoveCard = Constant.isNeedMoveCard
                sendMoveCardCommand(Constant.isNeedMoveCard)
            }

            submitFindCardTask()
        } catch (e: Exception) {
            SocketManager.closeSocket()
            reportStatus(StatusCode.READCARD_FAILE.code, StatusCode.UNKONW_ERROR.msg + StatusCode.UNKONW_ERROR.code)
        }
    }

    fun sendMoveCardCommand(needMoveCard: Boolean) {
        val hidDevice = UsbHidDevice.instance
        if (needMoveCard) {
            hidDevice.usbWriteMsg(LocalCmd.CMD_MOVEN_CARD, LocalCmd.CMD_MOVEN_CARD.size)
        } else {
            hidDevice.usbWriteMsg(LocalCmd.CMD_Close_MOVEN_CARD, LocalCmd.CMD_Close_MOVEN_CARD.size)
        }
        hidDevice.usbReadOtherMsg()
    }

    fun submitFindCardTask() {
        // Any open socket and any unfinished worker are closed first, so a new start does not run
        // alongside an old one.
        SocketManager.closeSocket()
        readTask?.apply {
            if (!isDone) cancel(true)
        }

        if (!Constant.OPEN_USB) {
            reportStatus(StatusCode.READCARD_FAILE.code, "USB异常，请检查设备" + StatusCode.USB_NOINTERFACE_CODE.code)
            return
        }

        // Set just before the cache check, so on a hit the stored duration covers only this check.
        startTime = SystemClock.elapsedRealtime()
        // Same access keys as the cached passport: report it again without reading the card
        if (Constant.isOpenLocalCache &&
            passportData?.documentNumber == documentNumber &&
            passportData?.dateOfBirth == dateOfBirth &&
            passportData?.dateOfExpiry == dateOfExpiry
        ) {
            passportData?.duration = SystemClock.elapsedRealtime() - startTime
            reportStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            mainHandler.sendEmptyMessage(1001)
            // Marks the session finished, so a worker still running stops at its next
            // stopRequested check.
            stopRequested = true
            return
        }

        // The cache is cleared before a real read, so a failed read can never replay older data.
        passportData = null
        readTask = executor.submit(object : Runnable {
            override fun run() {
                if (stopRequested) return
                try {
                    UsbHidDevice.instance.usbReadOtherMsg()
                    LogUtils.i("readcard", "发送寻卡指令")
                    reportStatus(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                    // retryCount goes from 0 to 4 across the retries, so there is one write plus
                    // up to four more. A fifth null reply gives retryCount 4, which is above 3,
                    // and the read fails.
                    var buf = UsbHidDevice.instance.usbWriteMsg(LocalCmd.CMD_OpenAutoScan)
                    while (buf == null) {
                        if (retryCount > Constant.maxretryCount) {
                            reportStatus(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                            reportStatus(StatusCode.READCARD_FAILE.code, "读卡失败1，" + StatusCode.USB_SYSYTEMREEOE_CODE.code)
                            return
                        }
                        retryCount++
                        buf = UsbHidDevice.instance.usbWriteMsg(LocalCmd.CMD_OpenAutoScan)
                    }
                    retryCount = 0

                    while (true) {
                        // Same budget as the write loop: up to five reads, with 100 ms sleeps
                        // between them, about 400 ms in all.
                        buf = UsbHidDevice.instance.usbReadFirstMsg(64)
                        if (buf == null) {
                            if (retryCount > Constant.maxretryCount) {
                                reportStatus(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                                reportStatus(StatusCode.READCARD_FAILE.code, "读卡失败2，" + StatusCode.USB_SYSYTEMREEOE_CODE.code)
                                return
                            }
                            SystemClock.sleep(100)
                            retryCount++
                        } else {
                            retryCount = 0
                            break
                        }
                    }

                    val readData = buf!!
                    // Only the first two reply bytes are compared with CMD_AutoScan_OK. On a
                    // mismatch the whole start runs again from this worker through startTask,
                    // which resets retries and submits a new task.
                    if (readData[0] != LocalCmd.CMD_AutoScan_OK[0] ||
                        readData[1] != LocalCmd.CMD_AutoScan_OK[1]
                    ) {
                        startTask()
                        return
                    }

                    LogUtils.i("readcard", "寻卡中")
                    // Polls every 50 ms with no limit. It ends only when a card answers, a stop is
                    // requested, or Constant.OPEN_USB becomes false.
                    while (true) {
                        buf = UsbHidDevice.instance.usbReadFindCardMsg(64)
                        if (buf != null) break
                        if (stopRequested) return
                        if (!Constant.OPEN_USB) {
                            reportStatus(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                            return
                        }
                        SystemClock.sleep(50)
                    }

                    Constant.count = 0L
                    if (stopRequested) return

                    val currentCardId = BytesUtils.bytesToHexString(buf!!)
                    // The same card found again within 2 seconds is skipped unless repeats are allowed
                    if (!Constant.resultRepeatIdCard &&
                        lastCardId == currentCardId &&
                        SystemClock.elapsedRealtime() - lastFindTime < 2000
                    ) {
                        // Example: the same id found 1.5 s after the last accepted find, with
                        // repeats off. The worker sleeps 3 s and then starts searching again
                        // through startTask, and lastFindTime keeps its old value.
                        LogUtils.i("readcard", "重复的卡片")
                        Thread.sleep(3000)
                        if (stopRequested) return
                        startTask()
                    } else {
                        lastCardId = currentCardId
                        lastFindTime = SystemClock.elapsedRealtime()
                        LogUtils.i("readcard", "寻卡成功：$lastCardId")
                        reportStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                        // Connects to the server; onSocketOK logs in and startReading runs the server
                        // session with this reader as the ApduTransceiver (the card is reached through
                        // transceive).
                        SocketManager.connect(this@UsbPassportReader)
                    }
                } catch (e: Exception) {
                    reportStatus(StatusCode.READCARD_FAILE.code, "未知异常" + e.message)
                    // Any exception in the worker stops the session and is reported with its
                    // message.
                    stopRequested = true
                }
            }
        })
    }
}
