/*
 * Adapts the serial SAM device to the passport reader's transceiver interface, passing each
 * command and its timeout straight to transmitApdu.
 */
package app.sam.serial

import talvadex.read.TalvadexReader

/**
 * 护照读取使用的原始指令发送器，经串口 SAM 设备透传指令。
 */
class RawCommandSender : TalvadexReader.ApduTransceiver {
    override fun transceive(data: ByteArray, timeoutMs: Int): ByteArray? {
        return SamSerialDevice.init.transmitApdu(data, timeoutMs)
    }
}
