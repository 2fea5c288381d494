/*
 * Lets SocialSecurityCardReader exchange APDUs over BLE by forwarding each command to Ble2Manager
 * and returning its reply.
 */
package app.card.reader

import app.nfc.socialcard.SocialSecurityCardReader
import com.vallerex.local.ble.Ble2Manager

internal class BleApduTransceiver : SocialSecurityCardReader.Transceiver {
    override fun transceive(data: ByteArray): ByteArray? {
        return Ble2Manager.init.sendAPDUWithReturn(data)
    }
}
