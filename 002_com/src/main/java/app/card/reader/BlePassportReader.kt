package app.card.reader

import android.content.Context
import app.card.ReadCardBase
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.ble.Ble2Manager

/**
 * The BLE reader (ReadCardType.BLE) over the link Ble2Manager holds: card finds reported through
 * FindCardListener start a CardScanTask, which identifies the card by APDUs over BLE.
 */
class BlePassportReader : ReadCardBase() {
    /** Set when a find asks for one more round instead of a result. */
    @Volatile var retryRequested = false
    private val findCardListener = FindCardListener(this)

    override fun init(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        super.init(context, appid, ip, port, initListener)
        this.context = context.applicationContext
        Ble2Manager.init.findCardListener = findCardListener
        if (Ble2Manager.init.isConnect()) initListener.onResponse(StatusCode.ININ_OK.code, StatusCode.ININ_OK.msg)
        else initListener.onResponse(StatusCode.ININ_FAILE.code, StatusCode.ININ_FAILE.msg)
    }

    override fun startReading(context: Context, readCardListener: ReadCardListener) {
        super.startReading(context, readCardListener)
        this.readCardListener = readCardListener
        idle = false
        findCardListener.onFindCard(1, "")
    }

    override fun onRetry() {
        if (!retryRequested || idle) return
        retryRequested = false
        handler.postDelayed({ if (!idle) findCardListener.onFindCard(1, "") }, 500)
    }

    override fun transceive(data: ByteArray): ByteArray = Ble2Manager.init.sendAPDUWithReturn(data) ?: byteArrayOf()

    override fun isConnected(): Boolean = Ble2Manager.init.isConnect()

    override fun readCardStop() {
        idle = true
        readCardListener = null
        pendingFuture?.cancel(true)
    }

    override fun readCardReleaseDestory() {
        readCardStop()
        Ble2Manager.init.disconnect()
    }
}
