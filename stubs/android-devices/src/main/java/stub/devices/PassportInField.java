/*
 * Stands in for an ePassport lying on a card reader's contactless field: the reader's side of it as a
 * ShadowNfcB.Card, the way the reader stand-ins (HidCardReader, DkIdCardReader) hold an ID card. The reader's
 * own UID query (00 36) is answered with the card's anticollision ID (8 random bytes, fixed for the card);
 * every other APDU goes to the EPassportChip. Each answer ends with a closing byte 00, as IdCardEmulator's.
 */
package stub.devices;

import java.security.SecureRandom;
import java.util.Arrays;

public class PassportInField implements ShadowNfcB.Card {
    private final EPassportChip chip;
    private final byte[] uid = new byte[8];

    public PassportInField(EPassportChip chip) {
        this.chip = chip;
        new SecureRandom().nextBytes(uid);
    }

    @Override
    public byte[] transceive(byte[] command) {
        byte[] answer = command.length >= 2 && command[1] == 0x36
                ? IdCardEmulator.concat(uid, new byte[]{(byte) 0x90, 0})
                : chip.transceive(command);
        return Arrays.copyOf(answer, answer.length + 1);
    }
}
