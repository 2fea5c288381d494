/*
 * Stands in for the card-reader board of the SERIALPORT readers at the far end of a serial line (a PtyLink):
 * one-byte command codes, each reply starting with the command code and a status byte (00 done, 01 failed). It
 * takes wake bytes (AB) unanswered, answers its firmware version (64) and serial number (30, written with 99 and
 * six bytes), switches auto scan on and off (01 01, 01 00) and beeps (65 32). With auto scan on, a card other than
 * an ID card that is in its field is reported once, a moment later: 01 02, the UID's length and the UID; an ID card
 * (a ShadowNfcB.Card) as 01 10 08 and the UID it gives (00 36). For the ID card it reads the DN (06: 06 00 + file
 * 6002), authenticates inside (07 + 8 bytes: 07 00, the card's internal authenticate of them and its challenge),
 * outside (08 + 8 bytes: 08 00 when the card takes them) and reads file 60xx (0B xx + length: the file raw, 45 52
 * when the card refuses); a failed command is answered with its code and 01. A card swept past (idCardSweptPast)
 * is gone from the field once reported.
 */
package stub.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class SerialCardBoard implements AutoCloseable {
    public final PtyLink link;
    private final byte[] serial;
    private final byte[] firmware;
    private byte[] uid;
    private ShadowNfcB.Card idCard;
    private boolean sweptPast;
    private boolean autoScan;
    private boolean reported;

    public SerialCardBoard(PtyLink link, byte[] serial, byte[] firmware) {
        this.link = link;
        this.serial = serial.clone();
        this.firmware = firmware.clone();
        Thread thread = new Thread(this::run, "SerialCardBoard");
        thread.setDaemon(true);
        thread.start();
    }

    /** A card with this UID comes into the field (null: the field is empty). */
    public synchronized void cardIn(byte[] uid) {
        this.uid = uid;
        idCard = null;
        reported = false;
        report();
    }

    /** An ID card comes into the field and stays (null: the field is empty). */
    public synchronized void idCardIn(ShadowNfcB.Card card) {
        uid = null;
        idCard = card;
        sweptPast = false;
        reported = false;
        report();
    }

    /** An ID card is swept past: reported, and out of the field again before anything is read. */
    public synchronized void idCardSweptPast(ShadowNfcB.Card card) {
        idCardIn(card);
        sweptPast = true;
    }

    private void report() {
        byte[] id = idCard == null ? null : toCard(new byte[]{0, 0x36, 0, 0, 8});
        byte[] card = id != null ? Arrays.copyOf(id, 8) : uid;
        if (!autoScan || card == null || reported) return;
        reported = true;
        Thread later = new Thread(() -> {
            try {
                Thread.sleep(100);
                ByteArrayOutputStream r = new ByteArrayOutputStream();
                r.writeBytes(new byte[]{0x01, (byte) (id != null ? 0x10 : 0x02), (byte) card.length});
                r.writeBytes(card);
                synchronized (this) {
                    link.send(r.toByteArray());
                    if (sweptPast) idCard = null;
                }
            } catch (InterruptedException | IOException ignored) {
                // link closed
            }
        });
        later.setDaemon(true);
        later.start();
    }

    private void run() {
        byte[] chunk = new byte[4096];
        byte[] pending = new byte[0];
        try {
            for (int n; (n = link.in.read(chunk)) > 0; ) {
                byte[] b = Arrays.copyOf(pending, pending.length + n);
                System.arraycopy(chunk, 0, b, pending.length, n);
                int at = 0;
                while (at < b.length) {
                    int cmd = b[at] & 0xFF;
                    int length = cmd == 0x99 ? 7 : cmd == 0x07 || cmd == 0x08 ? 9 : cmd == 0x0B ? 4
                            : cmd == 0x01 || cmd == 0x65 ? 2 : 1;
                    if (b.length - at < length) break;
                    command(Arrays.copyOfRange(b, at, at + length));
                    at += length;
                }
                pending = Arrays.copyOfRange(b, at, b.length);
            }
        } catch (IOException ignored) {
            // link closed
        }
    }

    private synchronized void command(byte[] c) throws IOException {
        switch (c[0] & 0xFF) {
            case 0xAB: // wake
            case 0x65: // beep
                break;
            case 0x64:
                reply(c[0], 0, firmware);
                break;
            case 0x30:
                reply(c[0], 0, serial);
                break;
            case 0x99:
                System.arraycopy(c, 1, serial, 0, 6);
                break;
            case 0x01:
                autoScan = c[1] == 1;
                reply(c[0], 0, new byte[0]);
                report();
                break;
            case 0x06: {
                byte[] dn = readFile(0x02, 32);
                reply(c[0], dn == null ? 1 : 0, dn == null ? new byte[0] : dn);
                break;
            }
            case 0x07: {
                byte[] inside = toCard(authenticate(0x88, c));
                byte[] challenge = inside == null ? null : toCard(new byte[]{0, (byte) 0x84, 0, 0, 8});
                reply(c[0], challenge == null ? 1 : 0, challenge == null ? new byte[0] : join(inside, challenge));
                break;
            }
            case 0x08:
                reply(c[0], toCard(authenticate(0x82, c)) == null ? 1 : 0, new byte[0]);
                break;
            case 0x0B: {
                byte[] file = readFile(c[1] & 0xFF, ((c[2] & 0xFF) << 8) | (c[3] & 0xFF));
                link.send(file == null ? new byte[]{0x45, 0x52} : file);
                break;
            }
            default:
                reply(c[0], 1, new byte[0]);
        }
    }

    /** The card's authenticate APDU (00 ins 00 52 0A F0 00 + 8 bytes) for the 8 bytes of a board command. */
    private static byte[] authenticate(int ins, byte[] c) {
        return join(new byte[]{0, (byte) ins, 0, 0x52, 0x0A, (byte) 0xF0, 0}, Arrays.copyOfRange(c, 1, 9));
    }

    /** Selects file 60xx on the ID card and reads length bytes of it, or null when there is none or it refuses. */
    private byte[] readFile(int file, int length) {
        if (toCard(new byte[]{0, (byte) 0xA4, 0, 0, 2, 0x60, (byte) file}) == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (out.size() < length) {
            int n = Math.min(0x80, length - out.size());
            byte[] part = toCard(new byte[]{(byte) 0x80, (byte) 0xB0, (byte) (out.size() >> 8), (byte) out.size(), (byte) n});
            if (part == null) return null;
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /** The ID card's answer less its status word 90 00 and closing byte, or null (no card, another status). */
    private byte[] toCard(byte[] apdu) {
        ShadowNfcB.Card card = idCard;
        byte[] a;
        try {
            a = card == null ? null : card.transceive(apdu);
        } catch (IOException e) {
            return null;
        }
        if (a == null || a.length < 3 || a[a.length - 3] != (byte) 0x90 || a[a.length - 2] != 0) return null;
        return Arrays.copyOf(a, a.length - 3);
    }

    private static byte[] join(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private void reply(byte cmd, int status, byte[] data) throws IOException {
        byte[] r = Arrays.copyOf(new byte[]{cmd, (byte) status}, 2 + data.length);
        System.arraycopy(data, 0, r, 2, data.length);
        link.send(r);
    }

    @Override
    public void close() {
        link.close();
    }
}
