package app.passport.session

import talvadex.read.TalvadexReader

/** Starts the passport session of a reader once its search has found a card. */
object ReaderManager {
    fun onCardFound(reader: TalvadexReader) {
        reader.startReading()
    }
}
