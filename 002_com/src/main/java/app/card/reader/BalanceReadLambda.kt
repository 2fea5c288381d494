/*
 * Wraps one synchronous BLE read as a no-argument function returning bytes.
 */
package app.card.reader

import com.vallerex.local.ble.Ble2Manager

class BalanceReadLambda : Function0<ByteArray?> {
    override fun invoke(): ByteArray? {
        return Ble2Manager.init.readDataSync(500)
    }
}
