/*
 * Wraps an InitListener so that a successful open is followed by reading the device serial number
 * from the serial SAM. The serial is recorded in Constant and SpManager and the serial port is
 * marked open before the caller is told. Every other status passes through unchanged.
 */
package app.sam.serial

import android.content.Context
import card.serial.io.ApduCodec
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.utils.DevicesUtils

/**
 * 初始化成功后读取设备序列号（APDU 命令 A0 12），并写入 SNH 等配置。
 */
class SerialNumberInitListener(
    private val listener: InitListener,
    private val context: Context,
    private val appId: String
) : InitListener {

    override fun onResponse(status: Int, msg: String) {
        var newStatus = status
        var newMsg = msg
        // Only ININ_OK triggers the query; any other status is forwarded as received, and
        // OPEN_SERIALPORT is left untouched.
        if (newStatus == StatusCode.ININ_OK.code) {
            // 获取设备序列号
            var retryCount = 0
            var data: Pair<Boolean, ByteArray>? = null
            // Repeats while no data has come back, for retryCount 0 to 3, so at most four queries
            // are sent.
            while ((data == null || data.second.isEmpty()) && retryCount <= 3) {
                data = ApduCodec.parseSamResponse(
                    SamSerialDevice.init.transceive(
                        ApduCodec.encode(byteArrayOf(
                            0xA0.toByte(), 0x12
                        )), 64, 50
                    )
                )
                retryCount++
            }
            // Without a serial number the caller gets ININ_FAILE instead of ININ_OK, and the
            // serial port is not marked open.
            if (data == null || data.second.isEmpty()) {
                listener.onResponse(StatusCode.ININ_FAILE.code, "初始化失败，未获取到设备序列号")
                return
            }
            val hardwareNumber = String(data.second, Charsets.UTF_8).trim()
            newMsg += " SN:$hardwareNumber"
            val deviceID = DevicesUtils.getDeviceId(context)
            Constant.hardwareNumber = hardwareNumber
            // SNH joins the app id, the serial and the device id with '&'; for example, app id A,
            // serial S and device D give A&S&D.
            Constant.SNH = "$appId&$hardwareNumber&$deviceID"
            SpManager.SNH = Constant.SNH
            SpManager.hardwareNumber = hardwareNumber
            newMsg += " 固件版本号:${Constant.firmwareVersion}"
            // Set last, so reads that check OPEN_SERIALPORT can only start once the serial number
            // and SNH are stored.
            Constant.OPEN_SERIALPORT = true
        }
        listener.onResponse(newStatus, newMsg)
    }
}
