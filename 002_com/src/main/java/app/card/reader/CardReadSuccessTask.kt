/*
 * Delivers the reader's passport data to its read-card listener, doing nothing when either is
 * null.
 */
package app.card.reader

internal class CardReadSuccessTask(private val reader: BlePassportReader) : Runnable {
    override fun run() {
        val data = reader.passportData
        val listener = reader.readCardListener
        if (data != null && listener != null) {
            listener.onReadPassportSuccess(data)
        }
    }
}
