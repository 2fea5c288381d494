/*
 * Turns the reader's init result into manager state. Initialization counts as a success only when
 * code equals StatusCode.ININ_OK. The caller's optional listener is notified in either case. Only
 * on success does it install the manager's upgrade listener and then start or stop background
 * services according to shared flags in Constant, which it also writes.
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

class ReadCardInitListener1(
    private val context: Context,
    private val manager: ReadCardManager,
    private val listener: InitListener?
) : InitListener {
    override fun onResponse(code: Int, msg: String) {
        var initialized = false
        if (code == StatusCode.ININ_OK.code) {
            initialized = true
        }
        // The state is stored before the callback, so the caller's listener already sees
        // getInitialized() match this result.
        manager.initialized = initialized
        listener?.onResponse(code, msg)
        if (manager.initialized) {
            manager.setUpgraderListener()
            try {
                // Constant.isMqtt is overwritten on every successful init, and the MQTT service
                // starts only when the named class can be found.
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
                    context.stopService(Intent(context, PingService::class.java))
                }
            } catch (e: Exception) {
                LogUtils.e("readcard", "services not started or stopped: ${e.message}")
            }

        }
    }
}
