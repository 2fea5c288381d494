/*
 * Stands in for an ID-card SAM module on USB: bulk transfers (SAM_USB) or HID reports through
 * control transfers (SAM_USB_Multid), GA/T 467 frames AA AA AA 96 69 | length (2) | body | XOR of
 * length and body. A command body is CMD PARA [data], a reply body SW1 SW2 SW3 [data] (90 done,
 * 9F card found, F0 card type, 80 no card, 81 select failed, 41 read failed, 10 bad checksum,
 * 11 bad packet, 21 unknown command). The module finds (20 01), selects (20 02) and reads (30 01,
 * with fingerprints 30 10) the ID card lying on it; a card once read answers no more finds until it
 * is laid on again (move-card mode, 0F 00; with it off, 0F 01, a card once read is found again). It
 * also answers its own queries: SAM information (A0 11: 05 00 01, or 05 00 10 for a fingerprint
 * module, then the SAM number), serial number (A0 12, once set; unknown before), firmware version
 * (A0 17), model name (A0 18), card type (A0 31: 3 an ID card, 1 another contactless card, whose
 * APDUs a frame then carries: the body is the APDU, the reply 00 00 90 and the card's answer); a
 * fingerprint module takes its fingerprint commands (A0 1A clean, A0 1B on); takes a firmware
 * upgrade (A0 01 01 packet size, 02 numbered packets, 03 length and byte sum, 04 commit, 05 end and
 * restart, not answered); and beeps on 65 32, bare or in a frame.
 */
package stub.devices;

import static stub.devices.SamModule.frame;
import static stub.devices.SamModule.join;
import static stub.devices.SamModule.length;
import static stub.devices.SamModule.status;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class UsbSamModule extends UsbReader {
    private static final byte[] HEADER = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};
    private static final byte[] BEEP = {0x65, 0x32};

    private final String samNumber;
    private BleCardReader.Card contactless;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private SamModule.IdCard card;
    /** The next card-data reply loses a bit on the line. */
    private boolean noisyLine;
    public int beeps;
    /** A fingerprint module (SAM information 05 00 10), which takes A0 1A and A0 1B. */
    public volatile boolean fingerprint;
    /** The serial number the module answers A0 12 with, or null. */
    public volatile String serialNumber;
    private boolean moveCard = true;

    private ByteArrayOutputStream upgrade;
    private boolean upgradeChecked;
    /** The firmware the module took (committed with A0 01 04), or null. */
    public byte[] firmware;

    public UsbSamModule(int vendorId, int productId, String samNumber) {
        super(vendorId, productId, 0xFF, 2 /* bulk */);
        this.samNumber = samNumber;
    }

    /** Lays a card on the module (null takes it away). */
    public synchronized void lay(SamModule.IdCard card) {
        this.card = card;
        if (card != null) card.state = 0;
        contactless = null;
    }

    /** Lays a contactless card other than an ID card (a bank card, say) on the module. */
    public synchronized void lay(BleCardReader.Card card) {
        this.card = null;
        contactless = card;
    }

    /** A bit of the next card data the module sends is flipped on the way. */
    public synchronized void noiseOnNextCardData() {
        noisyLine = true;
    }

    @Override
    protected synchronized void fromHost(byte[] data) {
        if (pending.size() == 0 && !startsWith(data, HEADER)) {
            if (startsWith(data, BEEP)) beeps++;
            return;
        }
        pending.writeBytes(data);
        byte[] b = pending.toByteArray();
        if (b.length < 7) return;
        int len = ((b[5] & 0xFF) << 8) | (b[6] & 0xFF);
        if (b.length < 7 + len) return;
        pending.reset(); // what follows the frame is report padding
        byte x = 0;
        for (int i = 5; i < 6 + len; i++) x ^= b[i];
        byte[] reply = x == b[6 + len] ? answer(Arrays.copyOfRange(b, 7, 6 + len)) : status(0x10);
        if (reply == null) return;
        byte[] frame = frame(reply);
        if (noisyLine && reply.length > 1000) { // card data
            noisyLine = false;
            frame[frame.length / 2] ^= 0x01;
        }
        send(frame);
    }

    private byte[] answer(byte[] body) {
        if (contactless != null && body.length >= 4 && (body[0] == 0 || body[0] == (byte) 0x80)) {
            return join(status(0x90), contactless.transceive(body));
        }
        int cmd = body.length >= 2 ? ((body[0] & 0xFF) << 8) | (body[1] & 0xFF) : -1;
        switch (cmd) {
            case 0x2001:
            case 0x2002:
            case 0x3001:
            case 0x3010:
                if (!moveCard && card != null && card.state == 3) card.state = 0;
                return SamModule.answerCard(cmd, card);
            case 0x0F00:
            case 0x0F01:
                moveCard = cmd == 0x0F00;
                return status(0x90);
            case 0x6532:
                beeps++;
                return status(0x90);
            case 0xA01A:
            case 0xA01B:
                return status(fingerprint ? 0x90 : 0x21);
            case 0xA011:
                return join(status(0x90), new byte[]{5, 0, (byte) (fingerprint ? 0x10 : 1)},
                        samNumber.getBytes(StandardCharsets.US_ASCII));
            case 0xA012:
                String sn = serialNumber;
                return sn == null ? status(0x21) : join(status(0x90), sn.getBytes(StandardCharsets.US_ASCII));
            case 0xA017:
                return join(status(0x90), "V1.0.2".getBytes(StandardCharsets.US_ASCII));
            case 0xA018:
                return join(status(0x90), "SAM-USB-STANDIN".getBytes(StandardCharsets.US_ASCII));
            case 0xA031:
                if (contactless != null) return join(status(0xF0), new byte[]{1});
                return card == null || card.state == 3 ? status(0x80) : join(status(0xF0), new byte[]{3});
            case 0xA001:
                return body.length < 3 ? status(0x11) : upgrade(body[2], Arrays.copyOfRange(body, 3, body.length));
            default:
                return status(0x21);
        }
    }

    private byte[] upgrade(int step, byte[] data) {
        switch (step) {
            case 1:
                upgrade = new ByteArrayOutputStream();
                upgradeChecked = false;
                return join(status(0x90), length(240));
            case 2:
                if (upgrade == null || data.length < 2 || data.length > 241) return status(0x11);
                int expected = (upgrade.size() + 239) / 240;
                if ((data[0] & 0xFF) != expected % 256) return status(0x11);
                upgrade.write(data, 1, data.length - 1);
                return status(0x90);
            case 3:
                if (upgrade == null || data.length != 8) return status(0x11);
                byte[] all = upgrade.toByteArray();
                long sum = 0;
                for (byte v : all) sum += v & 0xFF;
                upgradeChecked = littleEndian(data, 0) == all.length && littleEndian(data, 4) == (int) sum;
                return status(upgradeChecked ? 0x90 : 0x10);
            case 4:
                if (!upgradeChecked) return status(0x10);
                firmware = upgrade.toByteArray();
                return status(0x90);
            case 5: // the module restarts, without a reply
                upgrade = null;
                return null;
            default:
                return status(0x21);
        }
    }

    private static int littleEndian(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        return data.length >= prefix.length && Arrays.equals(Arrays.copyOf(data, prefix.length), prefix);
    }
}
