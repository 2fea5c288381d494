/*
 * Stands in for the USB HID card reader board (vendor 49686, product 258): 64-byte reports over
 * interrupt endpoints, each reply starting with the command byte and a status byte (00 done,
 * 01 failed). It answers its firmware version (64) and serial number (30, written with 99); for the
 * MIFARE Classic 1K card lying on it: find (0D), key check (20 sector key-type key, 0x61 key
 * B, else key A, against the sector trailer), then block read (21 sector block), write (22 sector
 * block data) and key change (23 sector key-type key) in the sector that passed the key check.
 * For an ID card (a ShadowNfcB.Card) lying on it: with auto scan on (01 01; 01 00 off) it reports
 * the card once, 01 10 00 and the UID the card gives (00 36), after the answer to a 01 command that
 * comes while that report is still unread; 52 len APDU passes an APDU to the
 * card and answers 52 00 total length part [data], at most 60 bytes a report, with the card's
 * answer less its closing byte; 0B file length (2) reads the card's file 60xx and sends it raw,
 * 60 bytes a report (45 52 when the card refuses). It also answers move-card mode (0F) and beeps
 * (65 32).
 */
package stub.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class HidCardReader extends UsbReader {
    /** A MIFARE Classic 1K card: 64 blocks, each sector's trailer key A | access bits | key B. */
    public static class M1Card {
        final byte[][] blocks = new byte[64][16];

        public M1Card() {
            for (int s = 0; s < 16; s++) {
                byte[] trailer = blocks[s * 4 + 3];
                Arrays.fill(trailer, (byte) 0xFF);
                System.arraycopy(new byte[]{(byte) 0xFF, 0x07, (byte) 0x80, 0x69}, 0, trailer, 6, 4);
            }
        }

        public byte[] block(int sector, int block) {
            return blocks[sector * 4 + block].clone();
        }
    }

    private final byte[] serial;
    private final String firmware;
    private M1Card card;
    private int authenticatedSector = -1;
    private ShadowNfcB.Card idCard;
    private boolean autoScan;
    private boolean idCardReported;

    public HidCardReader(String serialHex, String firmwareHex) {
        super(49686, 258, 3 /* HID */, 3 /* interrupt */);
        serial = hex(serialHex);
        firmware = firmwareHex;
    }

    /** Lays a card on the reader (null takes it away). */
    public synchronized void lay(M1Card card) {
        this.card = card;
        authenticatedSector = -1;
    }

    /** Lays an ID card on the reader (null takes it away). */
    public synchronized void lay(ShadowNfcB.Card idCard) {
        this.idCard = idCard;
        idCardReported = false;
        reportIdCard();
    }

    private void reportIdCard() {
        if (!autoScan || idCard == null || idCardReported) return;
        byte[] uid = toCard(new byte[]{0, 0x36, 0, 0, 8});
        if (uid == null || uid.length < 10) return;
        idCardReported = true;
        send(report(0x01, 0x10, join(new byte[1], Arrays.copyOf(uid, 8))));
    }

    /** The card's answer to an APDU, less its closing byte, or null without a card. */
    private byte[] toCard(byte[] apdu) {
        try {
            byte[] answer = idCard == null ? null : idCard.transceive(apdu);
            return answer == null || answer.length < 3 ? null : Arrays.copyOf(answer, answer.length - 1);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected synchronized void fromHost(byte[] r) {
        int cmd = r[0] & 0xFF;
        switch (cmd) {
            case 0x64:
                send(report(cmd, 0, hex(firmware)));
                break;
            case 0x30:
                send(report(cmd, 0, serial));
                break;
            case 0x99:
                System.arraycopy(r, 1, serial, 0, serial.length);
                break;
            case 0x01:
                if (unsend(x -> x[0] == 0x01 && x[1] == 0x10)) idCardReported = false;
                autoScan = r[1] == 1;
                send(report(cmd, 0, new byte[0]));
                reportIdCard();
                break;
            case 0x0F:
                send(report(cmd, 0, new byte[0]));
                break;
            case 0x65: // beep
                break;
            case 0x52: {
                byte[] answer = toCard(Arrays.copyOfRange(r, 2, 2 + (r[1] & 0xFF)));
                if (answer == null) {
                    send(report(cmd, 1, new byte[0]));
                    break;
                }
                for (int at = 0; at == 0 || at < answer.length; at += 60) {
                    byte[] part = Arrays.copyOfRange(answer, at, Math.min(answer.length, at + 60));
                    send(report(cmd, 0, join(new byte[]{(byte) answer.length, (byte) part.length}, part)));
                }
                break;
            }
            case 0x0B: {
                byte[] file = readFile(r[1] & 0xFF, ((r[2] & 0xFF) << 8) | (r[3] & 0xFF));
                if (file == null) {
                    send(report(0x45, 0x52, new byte[0]));
                    break;
                }
                for (int at = 0; at < file.length; at += 60) {
                    send(Arrays.copyOf(Arrays.copyOfRange(file, at, Math.min(file.length, at + 60)), 64));
                }
                break;
            }
            case 0x0D:
                authenticatedSector = -1;
                send(report(cmd, card == null ? 1 : 0, new byte[0]));
                break;
            case 0x20: {
                int sector = r[1] & 0x0F;
                boolean keyB = (r[2] & 0xFF) == 0x61;
                byte[] trailer = card == null ? null : card.blocks[sector * 4 + 3];
                boolean ok = trailer != null && Arrays.equals(Arrays.copyOfRange(r, 3, 9), Arrays.copyOfRange(trailer, keyB ? 10 : 0, keyB ? 16 : 6));
                authenticatedSector = ok ? sector : -1;
                send(report(cmd, ok ? 0 : 1, new byte[0]));
                break;
            }
            case 0x21:
                send(inSector(r) ? report(cmd, 0, card.blocks[(r[1] & 0x0F) * 4 + (r[2] & 3)]) : report(cmd, 1, new byte[0]));
                break;
            case 0x22:
                if (inSector(r)) System.arraycopy(r, 3, card.blocks[(r[1] & 0x0F) * 4 + (r[2] & 3)], 0, 16);
                send(report(cmd, inSector(r) ? 0 : 1, new byte[0]));
                break;
            case 0x23:
                if (inSector(r)) System.arraycopy(r, 3, card.blocks[(r[1] & 0x0F) * 4 + 3], (r[2] & 0xFF) == 0x61 ? 10 : 0, 6);
                send(report(cmd, inSector(r) ? 0 : 1, new byte[0]));
                break;
            default:
                send(report(cmd, 1, new byte[0]));
        }
    }

    /** Selects file 60xx on the ID card and reads length bytes of it, or null when the card refuses. */
    private byte[] readFile(int file, int length) {
        byte[] selected = toCard(new byte[]{0, (byte) 0xA4, 0, 0, 2, 0x60, (byte) file});
        if (selected == null || !endsWith9000(selected)) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (out.size() < length) {
            int n = Math.min(0x80, length - out.size());
            byte[] part = toCard(new byte[]{(byte) 0x80, (byte) 0xB0, (byte) (out.size() >> 8), (byte) out.size(), (byte) n});
            if (part == null || !endsWith9000(part)) return null;
            out.write(part, 0, part.length - 2);
        }
        return out.toByteArray();
    }

    private static boolean endsWith9000(byte[] answer) {
        return answer.length >= 2 && answer[answer.length - 2] == (byte) 0x90 && answer[answer.length - 1] == 0;
    }

    private static byte[] join(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private boolean inSector(byte[] r) {
        return card != null && authenticatedSector == (r[1] & 0x0F);
    }

    private static byte[] report(int cmd, int status, byte[] data) {
        byte[] r = new byte[64];
        r[0] = (byte) cmd;
        r[1] = (byte) status;
        System.arraycopy(data, 0, r, 2, data.length);
        return r;
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
