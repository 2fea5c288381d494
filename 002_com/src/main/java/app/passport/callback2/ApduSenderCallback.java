/*
 * Implements SendAPDUCallback by passing each APDU and its timeout to the owner's
 * cardConnection.transceiveApdu and returning the reply. The long timeout is narrowed to int.
 */
package app.passport.callback2;

import com.vallerex.talvadex.interfaces.SendAPDUCallback;

/**
 * APDU 发送回调（桥接至串口 transceiveApdu）。
 */
@SuppressWarnings("all")
public final class ApduSenderCallback implements SendAPDUCallback {
    public final CardReaderSession owner;

    public ApduSenderCallback(CardReaderSession owner) {
        this.owner = owner;
    }

    @Override
    public byte[] sendAPDUWithReturn(byte[] sendedBuff, long timeout) {
        return owner.getCardConnection().transceiveApdu(sendedBuff, (int) timeout);
    }
}
