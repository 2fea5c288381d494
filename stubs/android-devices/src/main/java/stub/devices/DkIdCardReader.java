/*
 * Stands in for the USB HID card reader of type USB_DK (vendor 1155, product 22315). The host sends
 * len | 00 | command | data in 64-byte reports: 63 FF .. starts and 63 00 .. stops its automatic card scan
 * (answered with type 64), 6E sets it to keep the card, 6F + APDU passes the APDU to the card lying on it
 * (an IdCardEmulator, or an ePassport chip). Each is answered len | 00 | type | 90 00 | data (len counts the
 * bytes after it; another status than 90 00 is an error): an APDU with type 70, the card's answer and status
 * word as data.
 * An answer too long for one report goes in several: the first 64 | packets left | 70 | 90 00 | 59 bytes,
 * then 64 | packets left | 62 bytes, the last len | 0 | the rest and the card's status word. While
 * scanning, a card laid on the reader is announced once with type 63 and data 02 (a type-B card; another card
 * type byte if laid on with one), when the host reads and nothing else waits for it; the scan then stops.
 */
package stub.devices;

import java.util.Arrays;

public class DkIdCardReader extends UsbReader {
    private ShadowNfcB.Card card;
    private int type = 2;
    private boolean scanning;
    private boolean announced;
    private int waiting;

    public DkIdCardReader() {
        super(1155, 22315, 3 /* HID */, 3 /* interrupt */);
    }

    /** Lays a card on the reader (null takes it away); its answers end with a closing byte, as IdCardEmulator's. */
    public synchronized void lay(ShadowNfcB.Card card) {
        lay(card, 2);
    }

    /** Lays a card on the reader that the reader announces with the card type byte {@code type}. */
    public synchronized void lay(ShadowNfcB.Card card, int type) {
        this.card = card;
        this.type = type;
        announced = false;
    }

    @Override
    protected synchronized void send(byte[] report) {
        waiting++;
        super.send(report);
    }

    @Override
    int toHost(byte[] buffer, int offset, int length, int timeout) {
        synchronized (this) {
            if (waiting == 0 && scanning && card != null && !announced) {
                announced = true;
                scanning = false;
                send(reply(0x63, new byte[]{(byte) type}));
            }
        }
        int n = super.toHost(buffer, offset, length, timeout);
        if (n > 0) {
            synchronized (this) {
                waiting--;
            }
        }
        return n;
    }

    @Override
    protected synchronized void fromHost(byte[] r) {
        int len = r[0] & 0xFF;
        if (r.length < 3 || r[1] != 0 || r.length < len + 1) return;
        switch (r[2]) {
            case 0x63:
                scanning = (r[3] & 0xFF) == 0xFF;
                send(reply(0x64, new byte[0]));
                break;
            case 0x6E:
                send(reply(0x6E, new byte[0]));
                break;
            case 0x6F:
                byte[] answer;
                try {
                    answer = card == null ? null : card.transceive(Arrays.copyOfRange(r, 3, len + 1));
                } catch (java.io.IOException e) {
                    answer = null;
                }
                if (answer == null) {
                    send(Arrays.copyOf(new byte[]{4, 0, 0x70, 0x6A, (byte) 0x82}, 64));
                } else {
                    apduReply(Arrays.copyOf(answer, answer.length - 1)); // without the card's closing byte
                }
                break;
            default:
                send(Arrays.copyOf(new byte[]{4, 0, r[2], 0x6D, 0}, 64));
        }
    }

    private static byte[] reply(int type, byte[] data) {
        byte[] f = new byte[64];
        f[0] = (byte) (data.length + 4);
        f[2] = (byte) type;
        f[3] = (byte) 0x90;
        System.arraycopy(data, 0, f, 5, data.length);
        return f;
    }

    /** The card's answer (data and status word), in one report or several. */
    private void apduReply(byte[] answer) {
        if (answer.length + 5 <= 64) {
            send(reply(0x70, answer));
            return;
        }
        byte[] data = Arrays.copyOf(answer, answer.length - 2);
        int packets = 2 + Math.max(0, (data.length - 59 - 60 + 61) / 62);
        byte[] first = reply(0x70, Arrays.copyOf(data, 59));
        first[0] = 64;
        first[1] = (byte) (packets - 1);
        send(first);
        int at = 59;
        for (int p = 1; p < packets; p++) {
            byte[] f = new byte[64];
            f[1] = (byte) (packets - 1 - p);
            if (p < packets - 1) {
                f[0] = 64;
                System.arraycopy(data, at, f, 2, 62);
                at += 62;
            } else {
                int rest = data.length - at;
                f[0] = (byte) (rest + 3);
                System.arraycopy(data, at, f, 2, rest);
                System.arraycopy(answer, answer.length - 2, f, 2 + rest, 2);
            }
            send(f);
        }
    }
}
