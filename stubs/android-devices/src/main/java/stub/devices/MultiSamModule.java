/*
 * Stands in for a multi-card SAM module at the far end of a serial line (a PtyLink), the reader of
 * SAM_SERIALPORT_Multid. Frames are those of SamModule (GA/T 467: AA AA AA 96 69 | length (2) | body | XOR).
 * Before reading, the module is asked what card lies on it (A0 31): F0 and the chip type (3 an ID card) or
 * 80 for none; it then finds (20 01), selects (20 02) and reads (30 01, with fingerprints 30 10) the ID card
 * (a SamModule.IdCard). A card once read answers as absent until it is laid on again. An ePassport laid on it
 * (chip type 2) gets the APDUs of the frames that are no module command, and the module answers 90 and the
 * chip's response APDU.
 */
package stub.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class MultiSamModule implements AutoCloseable {
    public final PtyLink link;
    private SamModule.IdCard card;
    private EPassportChip passport;
    /** Of the card lying on the module: 0 laid on, 1 found, 2 selected, 3 read. */
    private int state;

    public MultiSamModule(PtyLink link) {
        this.link = link;
        Thread thread = new Thread(this::run, "MultiSamModule");
        thread.setDaemon(true);
        thread.start();
    }

    /** Lays a card on the module (null takes it away). */
    public synchronized void lay(SamModule.IdCard card) {
        this.card = card;
        passport = null;
        state = 0;
    }

    /** Lays an ePassport on the module. */
    public synchronized void lay(EPassportChip passport) {
        lay((SamModule.IdCard) null);
        this.passport = passport;
    }

    private void run() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        try {
            for (int n; (n = link.in.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
                byte[] b = buffer.toByteArray();
                int start = 0;
                while (b.length - start >= 7) {
                    if ((b[start] & 0xFF) != 0xAA || (b[start + 3] & 0xFF) != 0x96 || b[start + 4] != 0x69) {
                        start++;
                        continue;
                    }
                    int len = ((b[start + 5] & 0xFF) << 8) | (b[start + 6] & 0xFF);
                    if (b.length - start < 7 + len) break;
                    byte x = 0;
                    for (int i = start + 5; i < start + 6 + len; i++) x ^= b[i];
                    byte[] body = Arrays.copyOfRange(b, start + 7, start + 6 + len);
                    link.send(SamModule.frame(x == b[start + 6 + len] ? answer(body) : status(0x10)));
                    start += 7 + len;
                }
                buffer.reset();
                buffer.write(b, start, b.length - start);
            }
        } catch (IOException ignored) {
            // link closed
        }
    }

    private synchronized byte[] answer(byte[] body) {
        int cmd = body.length >= 2 ? ((body[0] & 0xFF) << 8) | (body[1] & 0xFF) : -1;
        SamModule.IdCard c = card;
        switch (cmd) {
            case 0xA031:
                if (passport != null) return new byte[]{0, 0, (byte) 0xF0, 2};
                return c == null || state == 3 ? status(0x80) : new byte[]{0, 0, (byte) 0xF0, 3};
            case 0x2001:
                if (c == null || state == 3) return status(0x80);
                state = 1;
                return status(0x9F);
            case 0x2002:
                if (state != 1) return status(0x81);
                state = 2;
                return status(0x90);
            case 0x3001:
            case 0x3010:
                if (state != 2) return status(0x41);
                state = 3;
                boolean withFinger = cmd == 0x3010 && c.finger != null;
                ByteArrayOutputStream d = new ByteArrayOutputStream();
                d.writeBytes(status(0x90));
                d.writeBytes(new byte[]{(byte) (c.text.length >> 8), (byte) c.text.length});
                d.writeBytes(new byte[]{(byte) (c.photo.length >> 8), (byte) c.photo.length});
                if (withFinger) d.writeBytes(new byte[]{(byte) (c.finger.length >> 8), (byte) c.finger.length});
                d.writeBytes(c.text);
                d.writeBytes(c.photo);
                if (withFinger) d.writeBytes(c.finger);
                return d.toByteArray();
            default:
                int head = body.length > 0 ? body[0] & 0xFF : -1;
                if (passport == null || head == 0x20 || head == 0x30 || head == 0xA0) return status(0x21);
                byte[] response = passport.transceive(body);
                byte[] reply = Arrays.copyOf(status(0x90), 3 + response.length);
                System.arraycopy(response, 0, reply, 3, response.length);
                return reply;
        }
    }

    private static byte[] status(int sw3) {
        return new byte[]{0, 0, (byte) sw3};
    }

    @Override
    public void close() {
        link.close();
    }
}
