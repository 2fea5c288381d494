package app.passport.session

import app.idcard.socket.SocketManager
import talvadex.read.TalvadexReader

/** Connects a reader to the decoding server once its search has found a card; onSocketOK starts its session. */
object ReaderManager {
    fun onCardFound(reader: TalvadexReader) {
        SocketManager.connect(reader)
    }
}
