/*
 * Defines the contract that card reader back ends implement: set-up, NFC reads of ID cards,
 * passports and CAN-protected documents from an Intent or a Tag, polling reads, and raw APDU
 * exchange. The default read bodies only pick a server on SocketManager. ID card and polling reads
 * use index 0, and passport and CAN reads use index 1. An override that does not call super never
 * makes that switch. The members without a body must be supplied by every implementation.
 */
package app.card

import android.content.Context
import android.content.Intent
import android.nfc.Tag
import app.idcard.socket.SocketManager
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import java.io.File
import talvadex.read.TalvadexReader

interface CardReader {

    /**
     * The default is empty and never calls initListener, so an implementation that keeps it
     * reports nothing back to the caller.
     */
    fun init(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
    }

    fun initWithDevice(context: Context, appid: String, device: File, baudRate: Int, ip: String, port: Int, initListener: InitListener) {
    }

    /**
     * Only the server switch happens here; readCardListener is never called by this default.
     */
    open fun readCardWithIntent(context: Context, intent: Intent, readCardListener: ReadCardListener) {
        SocketManager.switchServer(0)
    }

    fun readCardWithTag(context: Context, tag: Tag, readCardListener: ReadCardListener) {
        SocketManager.switchServer(0)
    }

    /**
     * The document number and the two dates are not used by this default; only the switch to
     * server 1 happens.
     */
    fun readPassportWithIntent(
        context: Context, intent: Intent,
        documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        SocketManager.switchServer(1)
    }

    fun readPassportWithTag(
        context: Context, tag: Tag, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        SocketManager.switchServer(1)
    }

    // CAN 码读卡
    open fun readCanWithIntent(context: Context, intent: Intent,
                               canNumber: String,
                               readCardListener: ReadCardListener) {
        // CAN reads use the same server index 1 as the passport reads.
        SocketManager.switchServer(1)
    }
    // CAN 码读卡
    open fun readCanWithTag(context: Context, tag: Tag,
                            canNumber: String,
                            readCardListener: ReadCardListener) {
        SocketManager.switchServer(1)
    }

    /**
     * Polling reads select server 0 like the Intent and Tag ID card reads, and no listener
     * callback is made here.
     */
    open fun startReading(context: Context, readCardListener: ReadCardListener) {
        SocketManager.switchServer(0)
    }

    fun startAutoReading(context: Context, readCardListener: ReadCardListener) {
        SocketManager.switchServer(0)
    }

    fun readCard(context: Context, readCardListener: ReadCardListener) {
        SocketManager.switchServer(0)
    }

    fun initDevice2() {}

    fun closeDevice() {}

    fun powerOn() {}

    /**
     * 获取蓝牙读卡器电压值
     *
     * @param callBack 电压值回调
     */
    fun getBLEVoltage(callBack: (String) -> Unit) {}

    /**
     * 修改读卡器蓝牙名称
     * @param callBack 修改成功与否的回调
     */
    fun changeBleName(name: String, callBack: (Boolean, String) -> Unit) {}

    fun readCardStop()

    fun readCardReleaseDestory()

    fun isConnected(): Boolean = false

    fun resetReader() {}

    /**
     * 打开或关闭读卡器自动找卡
     *
     * @param open 根据是否传true打开自动找卡或关闭
     */
    fun closeOrOpenAutoFindCard(open: Boolean) {}

    /**
     * 指令返回
     * @param apdu             命令
     * @param readCardListener 回调
     */
    fun transceiveApdu(apdu: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {}

    /**
     * 指令返回
     * @param apdu             命令
     * @param readCardListener 回调
     */
    fun transceiveApduAsync(apdu: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {}

    /**
     * 传输指令
     * @param apdu                 命令
     * @param readCardListener     回调
     */
    fun transmitApdu(apdu: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {}

    fun checkFP(fp: Byte, outTime: Long) {}

    fun sendAPDUWithReturn(apdu: ByteArray, outTime: Int): ByteArray? = null

    /**
     * The default behaviour of the read entry points, for implementations that override one and
     * still want the shared part: ID card reads use server 0, passport and CAN reads server 1.
     */
    object CardReaderDefaults {
        fun init(context: Context, appid: String, ip: String, initListener: InitListener) {}

        fun initWithDevice(context: Context, appid: String, device: File, ip: String, initListener: InitListener) {}

        fun startReading(context: Context, readCardListener: ReadCardListener) = SocketManager.switchServer(0)

        fun startAutoReading(context: Context, readCardListener: ReadCardListener) = SocketManager.switchServer(0)

        fun autoReadCard(context: Context, readCardListener: ReadCardListener) = startAutoReading(context, readCardListener)

        fun readCard(context: Context, readCardListener: ReadCardListener) = SocketManager.switchServer(0)

        fun readCardWithIntent(context: Context, intent: Intent, readCardListener: ReadCardListener) = SocketManager.switchServer(0)

        fun readCardWithTag(context: Context, tag: Tag, readCardListener: ReadCardListener) = SocketManager.switchServer(0)

        fun readPassportWithIntent(context: Context, intent: Intent, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener) = SocketManager.switchServer(1)

        fun readPassportWithTag(context: Context, tag: Tag, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener) = SocketManager.switchServer(1)

        fun readCanWithIntent(context: Context, intent: Intent, canNumber: String, readCardListener: ReadCardListener) = SocketManager.switchServer(1)

        fun readCanWithTag(context: Context, tag: Tag, canNumber: String, readCardListener: ReadCardListener) = SocketManager.switchServer(1)

        /** Sends one server-relayed command to the card, waiting as long as a photo block may take. */
        fun transceive(transceiver: TalvadexReader.ApduTransceiver, command: ByteArray): ByteArray? =
            transceiver.transceive(command, 10000)
    }
}
