/*
 * Relays firmware-upgrade events to the manager's own upgraderListener and stops card reading as
 * soon as an upgrade begins.
 */
package com.vallerex.readcard

import com.vallerex.listener.UpgraderListener

class ReadCardManagerUpgraderListener(private val manager: ReadCardManager) : UpgraderListener {
    override fun startUpgrader() {
        manager.readCardStop()
        manager.upgraderListener?.startUpgrader()
    }

    override fun progress(allRows: Int, position: Int) {
        manager.upgraderListener?.progress(allRows, position)
    }

    override fun complete(success: Boolean, message: String?) {
        // The result reaches the listener on the main handler 5 × 1000 = 5000 ms later.
        manager.mainHandler.postDelayed({
            manager.upgraderListener?.complete(success,message)
        },5 * 1000L)
    }

}
