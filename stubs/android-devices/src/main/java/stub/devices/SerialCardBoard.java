/*
 * Stands in for the card-reader board of the SERIALPORT readers at the far end of a serial line (a PtyLink):
 * one-byte command codes, each reply starting with the command code and a status byte (00 done, 01 failed). It
 * takes wake bytes (AB) unanswered, answers its firmware version (64) and serial number (30, written with 99 and
 * six bytes), switches auto scan on and off (01 01, 01 00) and beeps (65 32). With auto scan on, a card other than
 * an ID card that is in its field is reported once, a moment later: 01 02, the UID's length and the UID.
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
        reported = false;
        report();
    }

    private void report() {
        byte[] card = uid;
        if (!autoScan || card == null || reported) return;
        reported = true;
        Thread later = new Thread(() -> {
            try {
                Thread.sleep(100);
                ByteArrayOutputStream r = new ByteArrayOutputStream();
                r.writeBytes(new byte[]{0x01, 0x02, (byte) card.length});
                r.writeBytes(card);
                link.send(r.toByteArray());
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
                    int length = cmd == 0x99 ? 7 : cmd == 0x01 || cmd == 0x65 ? 2 : 1;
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
            default:
                reply(c[0], 1, new byte[0]);
        }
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
