/*
 * Stands in for the SAM 301 module on a serial line (SAM_301_SERIALPORT_NET) when the decoding server reads the card:
 * a SamModule (its frames, serial number, firmware version, model name) with an ID card, an IdCardEmulator, or an
 * ePassport, an EPassportChip in the field (PassportInField), lying on it. Asked for the card's state (A0 30) it
 * answers 90 and 1 while a card lies on it, 80 with none. 52 00 + an APDU goes to the card and is answered 90, the
 * length of the card's answer twice (total, then this frame's part: all of it comes in one frame) and the answer, its
 * data and status word; 80 with no card on the module.
 */
package stub.devices;

import java.io.IOException;
import java.util.Arrays;

public class Sam301Module extends SamModule {
    private ShadowNfcB.Card idCard;

    public Sam301Module(PtyLink link, String serialNumber) {
        super(link, serialNumber);
    }

    /** Lays an ID card on the module (null takes it away). */
    public synchronized void lay(ShadowNfcB.Card card) {
        idCard = card;
    }

    /** Lays an ePassport on the module. */
    public synchronized void lay(EPassportChip passport) {
        idCard = new PassportInField(passport);
    }

    @Override
    protected synchronized byte[] answer(byte[] body) {
        int cmd = body.length >= 2 ? ((body[0] & 0xFF) << 8) | (body[1] & 0xFF) : -1;
        if (cmd == 0xA030) return idCard == null ? status(0x80) : join(status(0x90), new byte[]{1});
        if (cmd != 0x5200) return super.answer(body);
        if (idCard == null) return status(0x80);
        try {
            byte[] r = idCard.transceive(Arrays.copyOfRange(body, 2, body.length));
            // the card's closing byte, which the NFC readers unframe, does not go over the module's line
            r = Arrays.copyOf(r, r.length - 1);
            return join(status(0x90), new byte[]{(byte) r.length, (byte) r.length}, r);
        } catch (IOException e) {
            return status(0x80);
        }
    }
}
