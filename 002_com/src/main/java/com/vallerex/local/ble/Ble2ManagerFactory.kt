/*
 * Singleton function object that builds a new Ble2Manager on every invoke call.
 */
package com.vallerex.local.ble

object Ble2ManagerFactory : () -> Ble2Manager {

    override fun invoke(): Ble2Manager {
        return Ble2Manager()
    }
}
