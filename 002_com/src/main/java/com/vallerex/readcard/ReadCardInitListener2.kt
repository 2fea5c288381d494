/*
 * Handles the reader's init result. It stores success (code equal to StatusCode.ININ_OK) on the
 * manager and forwards the code and message to the caller's optional listener. On success it also
 * starts the manager's reboot timer, installs the upgrade listener, and starts or stops the MQTT
 * and ping services.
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

class ReadCardInitListener2(
    private val context: Context,
    private val manager: ReadCardManager,
    private val listener: InitListener?
) : InitListener {
    override fun onResponse(code: Int, msg: String) {
        var initialized = false
        if (code == StatusCode.ININ_OK.code) {
            initialized = true
        }
        manager.initialized = initialized
        listener?.onResponse(code, msg)
        if (manager.initialized) {
            // This runs only after a successful init, so a failed init never starts the timer.
            manager.startRebootTimer()
            manager.setUpgraderListener()
            // Catching here keeps any failure in the class check or in starting and stopping
            // services from reaching whoever called onResponse. The caller's listener has already
            // been told the result by this point.
            try {
                val haveClass = OAIDManager.init.isClassExists("com.vallerex.jni.IotUtils")
                if (haveClass) {
                    Constant.isMqtt = true
                    manager.startUseService(context, CshtMqttService::class.java)
                } else {
                    Constant.isMqtt = false
                }
                //打开或关闭ping服务
                if (Constant.pingNetIsOpen) {
                    manager.startUseService(context, PingService::class.java)
                } else {
                    // When ping is turned off, a PingService that is already running is stopped
                    // rather than left alone.
                    context.stopService(Intent(context, PingService::class.java))
                }
            } catch (e: Exception) {
                LogUtils.e("readcard", "services not started or stopped: ${e.message}")
            }

        }
    }
}
