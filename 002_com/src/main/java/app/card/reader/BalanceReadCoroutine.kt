/*
 * Runs the blocking BLE balance read on the IO dispatcher, then gives the callback an empty string
 * for a null or empty reply, or else the amount.
 */
package app.card.reader

import com.vallerex.utils.BytesUtils
import com.vallerex.utils.TurnsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BalanceReadCoroutine(private val callback: (Any?) -> Unit) {

    suspend fun read() {
        val retBytes: ByteArray? = withContext(Dispatchers.IO) {
            BalanceReadLambda().invoke()
        }
        if (retBytes == null || retBytes.isEmpty()) {
            callback("")
            return
        }
        // Two zero bytes are prepended so the reply fills the four bytes byte4ToInt takes, and the
        // integer is divided by 100, so 1234 becomes 12.34.
        val valStr = TurnsUtils.keepTwoDecimalPlaces(BytesUtils.byte4ToInt(byteArrayOf(0, 0) + retBytes) / 100.0)
        callback(valStr)
    }
}
