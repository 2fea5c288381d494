/*
 * Brings up the card reader over the serial port. It sends a wake byte repeatedly, asks for the
 * firmware version, then reads the reader's serial number with retries, writing a random serial
 * first when the value read is blank. The serial number is published through Constant and saved
 * through SpManager. The serial work runs on Dispatchers.IO, and the listener hears success or
 * failure afterwards. SerialCardReader2.readState is shared with the reader and decides how long
 * the wake phase lasts.
 */
package app.readcard.serial

import android.content.Context
import android.text.TextUtils
import app.card.ContextHolder
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.StatusCode
import com.vallerex.jni.IotUtils
import com.vallerex.listener.InitListener
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.TurnsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SerialPortInitializer(
    private val context: Context,
    private val listener: InitListener?
) {
    /**
     * Suspends until the whole exchange ends; success is judged only by whether
     * Constant.hardwareNumber ends up non-empty.
     */
    suspend fun initSerialPort() {
        LogUtils.e("串口初始化：====== 3 =======")
        withContext(Dispatchers.IO) {
            try {
                var counter = 0
                val cmd = byteArrayOf(0xAB.toByte())
                // Keep sending the wake byte until the shared counter reaches 10, then ask for the firmware version
                while (true) {
                    // The first pass skips the increment, so if readState starts at 0 and nothing
                    // else changes it, readState reaches 10 on the eleventh pass: ten wake bytes
                    // 200 ms apart, about two seconds.
                    if (counter > 0) {
                        SerialCardReader2.readState++
                    }
                    counter++
                    if (SerialCardReader2.readState >= 10) {
                        IotUtils.writeData(LocalCmd.CMD_FirmwareVersion)
                        kotlinx.coroutines.delay(20)
                        break
                    }
                    IotUtils.writeData(cmd)
                    kotlinx.coroutines.delay(200)
                }
                var firmwareBytes: ByteArray? = ByteArray(60)
                // A non-zero result from readData counts as a failed read, which leaves
                // Constant.firmwareVersion at its previous value.
                if (IotUtils.readData(2, firmwareBytes!!) != 0) {
                    firmwareBytes = null
                }
                if (firmwareBytes != null) {
                    LogUtils.e("readcard", "读取固件版本: " + BytesUtils.bytesToHexString(firmwareBytes))
                    // Hex characters 4 to 7 are the third and fourth bytes of the reply; for a
                    // reply starting AB CD 01 02 the version becomes "0102".
                    Constant.firmwareVersion = BytesUtils.bytesToHexString(firmwareBytes).substring(4, 8)
                }
                LogUtils.e("readcard", "固件版本: " + Constant.firmwareVersion)
                IotUtils.writeData(LocalCmd.CMD_ReadSerialNumber)
                kotlinx.coroutines.delay(20)

                var hardwareId = SerialCardReader2.readCardSerial(SerialCardReader2, 60)
                var failCount = 0
                // Up to ten retries, each about 40 ms apart, before the empty reply is accepted.
                while (TextUtils.isEmpty(hardwareId) && failCount < 10) {
                    kotlinx.coroutines.delay(10)
                    IotUtils.writeData(LocalCmd.CMD_ReadSerialNumber)
                    kotlinx.coroutines.delay(30)
                    hardwareId = SerialCardReader2.readCardSerial(SerialCardReader2, 60)
                    failCount++
                }
                // A blank serial number (all F or all 0) gets replaced by a random one
                val deviceSn = TurnsUtils.randomDeviceSn()
                var checkCount = 0
                // The same generated deviceSn is written on every pass, for at most eleven passes.
                while (checkCount <= 10 && (hardwareId.startsWith("FFFFFFFF") || hardwareId.startsWith("00000000"))) {
                    LogUtils.e("readcard", "读卡序列号: $hardwareId")
                    IotUtils.writeData(LocalCmd.CMD_WriteSerialNumber + BytesUtils.hexStringToBytes(deviceSn))
                    kotlinx.coroutines.delay(30)
                    IotUtils.writeData(LocalCmd.CMD_ReadSerialNumber)
                    kotlinx.coroutines.delay(30)
                    hardwareId = SerialCardReader2.readCardSerial(SerialCardReader2, 60)
                    checkCount++
                }
                failCount = 0
                // Writing a new serial can leave the reply empty, so the empty-reply retries run
                // again.
                while (TextUtils.isEmpty(hardwareId) && failCount < 10) {
                    kotlinx.coroutines.delay(10)
                    IotUtils.writeData(LocalCmd.CMD_ReadSerialNumber)
                    kotlinx.coroutines.delay(30)
                    hardwareId = SerialCardReader2.readCardSerial(SerialCardReader2, 60)
                    failCount++
                }
                val deviceId = DevicesUtils.getDeviceId(context)
                Constant.hardwareNumber = hardwareId
                if (!TextUtils.isEmpty(hardwareId)) {
                    // Appends to whatever SNH already holds, joined with "&", unless this pair is already there.
                    val segment = "&$hardwareId&$deviceId"
                    if (!Constant.SNH.toString().contains(segment)) {
                        Constant.SNH = "${Constant.SNH}$segment"
                    }
                    SpManager.SNH = Constant.SNH
                    SpManager.hardwareNumber = hardwareId
                }
            } catch (e: Exception) {
                // Clearing hardwareNumber makes the check below report failure.
                LogUtils.e("串口初始化异常：" + e.message)
                Constant.OPEN_SERIALPORT = false
                Constant.hardwareNumber = ""
            }
        }
        if (TextUtils.isEmpty(Constant.hardwareNumber)) {
            Constant.OPEN_SERIALPORT = false
            listener?.onResponse(StatusCode.ININ_FAILE.code)
        } else {
            Constant.OPEN_SERIALPORT = true
            listener?.onResponse(StatusCode.ININ_OK.code)
            // closeDevice on cardReader runs only on success and only while MmkvManager.context
            // still holds a reference.
            if (MmkvManager.context.get() != null) {
                ContextHolder.cardReader?.closeDevice()
            }
        }
    }
}
