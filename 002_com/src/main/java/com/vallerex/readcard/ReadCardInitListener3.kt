/*
 * Turns the reader's init result into manager state. initialized is true only for
 * StatusCode.ININ_OK, and the caller's listener, if any, is notified. On success, the upgrade
 * listener is installed and the MQTT and ping services are set up from flags in Constant.
 */
package com.vallerex.readcard

import android.content.Context
import android.content.Intent
import com.vallerex.autograde.CshtMqttService
import com.vallerex.constants.Constant
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.service.PingService
import com.vallerex.utils.LogUtils
import com.vallerex.utils.OAIDManager
import java.io.File

class ReadCardInitListener3(
    private val context: Context,
    private val manager: ReadCardManager,
    device: File,
    baudrate: Int,
    private val listener: InitListener?
) : InitListener {
    override fun onResponse(code: Int, msg: String) {
        var initialized = false
        if (code == StatusCode.ININ_OK.code) {
            initialized = true
        }
        // The result is set before notifying the listener, so the callback can already query
        // getInitialized().
        manager.initialized = initialized
        listener?.onResponse(code, msg)
        if (manager.initialized) {
            manager.setUpgraderListener()
            try {
                // The MQTT service starts only when this class can be found, and Constant.isMqtt
                // records that result on each successful init.
                val haveClass = OAIDManager.init.isClassExists("com.vallerex.jni.IotUtils")
                if (haveClass) {
                    Constant.isMqtt = true
                    manager.startUseService(context, CshtMqttService::class.java)
                } else {
                    Constant.isMqtt = false
                }
                //打开或关闭ping服务
                if (Constant.pingNetIsOpen) {
                    // PingService follows Constant.pingNetIsOpen: it is started when the flag is
                    // true and stopped through stopService when it is false.
                    manager.startUseService(context, PingService::class.java)
                } else {
                    context.stopService(Intent(context, PingService::class.java))
                }
            } catch (e: Exception) {
                LogUtils.e("readcard", "services not started or stopped: ${e.message}")
            }

        }
    }
}
