/*
 * Stands in for the USB HID ID-card reader of type USB_XZKJ (vendor 1155, product 12322): frames
 * 06 02 | length (2) | command [data] | XOR of command and data | 03 in 64-byte reports, each answered
 * 06 02 | length (2) | status (2, 00 00 done) | data | XOR | 03. It answers its firmware version (10 02) and
 * serial number (10 0C), takes the beeper setting (10 03 xx, not answered), and for the ID card lying on it
 * (an IdCardEmulator): finds it (10 06: the card's UID), reads its DN (10 07: file 6002), passes an APDU to
 * it (10 05 APDU: the card's answer, status 00 01 when the card refuses) and reads a whole file (10 0A 11,
 * 12, 13, 21: files 6011, 6012, 6013, 6021), which the card gives only after its external authentication.
 */
package stub.devices;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class XzkjIdCardReader extends UsbReader {
    private static final int[][] FILES = {{0x11, 214}, {0x12, 256}, {0x13, 1024}, {0x21, 1024}};
    private final byte[] serial;
    private IdCardEmulator card;

    public XzkjIdCardReader(String serialHex) {
        super(1155, 12322, 3 /* HID */, 3 /* interrupt */);
        serial = HidCardReader.hex(serialHex);
    }

    /** Lays a card on the reader (null takes it away). */
    public synchronized void lay(IdCardEmulator card) {
        this.card = card;
    }

    @Override
    protected synchronized void fromHost(byte[] f) {
        if (f.length < 7 || f[0] != 0x06 || f[1] != 0x02) return;
        int len = ((f[2] & 0xFF) << 8) | (f[3] & 0xFF);
        if (f.length < 6 + len) return;
        byte[] body = Arrays.copyOfRange(f, 4, 4 + len);
        byte x = 0;
        for (byte b : body) x ^= b;
        if (x != f[4 + len] || f[5 + len] != 0x03 || body.length < 2 || body[0] != 0x10) {
            send(reply(1, new byte[0]));
            return;
        }
        switch (body[1]) {
            case 0x02:
                send(reply(0, "V2.1.0".getBytes(StandardCharsets.US_ASCII)));
                return;
            case 0x0C:
                send(reply(0, serial));
                return;
            case 0x03:
                return;
            default:
        }
        if (card == null) {
            send(reply(1, new byte[0]));
            return;
        }
        byte[] data = null;
        switch (body[1]) {
            case 0x06:
                data = data(card.transceive(new byte[]{0, 0x36, 0, 0, 8}));
                break;
            case 0x07:
                data = readFile(0x6002, 32);
                break;
            case 0x05:
                data = data(card.transceive(Arrays.copyOfRange(body, 2, body.length)));
                break;
            case 0x0A:
                for (int[] file : FILES) {
                    if (body.length == 3 && (body[2] & 0xFF) == file[0]) data = readFile(0x6000 | file[0], file[1]);
                }
                break;
            default:
        }
        send(data == null ? reply(1, new byte[0]) : reply(0, data));
    }

    /** The card's answer without its status word and closing byte, or null when it is not 90 00. */
    private static byte[] data(byte[] answer) {
        int n = answer.length;
        return n >= 3 && answer[n - 3] == (byte) 0x90 && answer[n - 2] == 0 ? Arrays.copyOf(answer, n - 3) : null;
    }

    private byte[] readFile(int id, int size) {
        if (data(card.transceive(new byte[]{0, (byte) 0xA4, 0, 0, 2, (byte) (id >> 8), (byte) id})) == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (out.size() < size) {
            int n = Math.min(256, size - out.size());
            byte[] part = data(card.transceive(new byte[]{(byte) 0x80, (byte) 0xB0, (byte) (out.size() >> 8), (byte) out.size(), (byte) n}));
            if (part == null) return null;
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /** A reply frame padded to whole 64-byte reports. */
    private static byte[] reply(int status, byte[] data) {
        int len = data.length + 2;
        byte[] f = new byte[(len + 6 + 63) / 64 * 64];
        f[0] = 0x06;
        f[1] = 0x02;
        f[2] = (byte) (len >> 8);
        f[3] = (byte) len;
        f[5] = (byte) status;
        System.arraycopy(data, 0, f, 6, data.length);
        byte x = (byte) status;
        for (byte b : data) x ^= b;
        f[4 + len] = x;
        f[5 + len] = 0x03;
        return f;
    }
}
