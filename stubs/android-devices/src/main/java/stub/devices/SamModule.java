/*
 * Stands in for an ID-card SAM module at the far end of a serial line (a PtyLink). Frames are
 * AA AA AA 96 69 | length (2) | body | XOR of length and body; a command body is CMD PARA [data], a reply body
 * SW1 SW2 SW3 [data] (GA/T 467 status codes: 90 done, 9F card found, 80 no card, 81 select failed, 41 read
 * failed, 10 bad checksum, 21 unknown command). The module finds, selects and reads the ID card lying on it
 * (20 01, 20 02, 30 01 text and photo, 30 10 with fingerprints); a card once read answers no more finds until it
 * is laid on again (move-card mode, 0F 00; with it off, 0F 01, a card once read is found again). It also answers its
 * own queries: SAM information (A0 11: 05 00 01, or 05 00 10 for a fingerprint module, then the serial number),
 * serial number (A0 12), firmware version (A0 17), model name (A0 18), card type (A0 31: F0 and 3 for an ID card,
 * 80 for none); a fingerprint module takes its fingerprint commands (A0 1A clean, A0 1B on); it beeps on 65 32.
 */
package stub.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class SamModule implements AutoCloseable {
    /** An ID card: its 256-byte UCS-2 text, 1024-byte photo and fingerprint templates (SamModule, UsbSamModule). */
    public static class IdCard {
        final byte[] text;
        final byte[] photo;
        final byte[] finger;
        /** On the module it lies on: 0 laid on, 1 found, 2 selected, 3 read (it answers no more finds). */
        int state;

        public IdCard(String name, String sex, String nation, String birth, String address, String id, String issue,
                      String start, String end, byte[] finger) {
            this(name, sex, nation, birth, address, id, issue, start, end, new byte[1024], finger);
        }

        public IdCard(String name, String sex, String nation, String birth, String address, String id, String issue,
                      String start, String end, byte[] photo, byte[] finger) {
            ByteArrayOutputStream t = new ByteArrayOutputStream();
            String[] fields = {name, sex, nation, birth, address, id, issue, start, end};
            int[] sizes = {15, 1, 2, 8, 35, 18, 15, 8, 8};
            for (int i = 0; i < fields.length; i++) {
                StringBuilder f = new StringBuilder(fields[i]);
                while (f.length() < sizes[i]) f.append(' ');
                t.writeBytes(f.toString().getBytes(StandardCharsets.UTF_16LE));
            }
            t.writeBytes(new byte[256 - t.size()]);
            text = t.toByteArray();
            this.photo = java.util.Arrays.copyOf(photo, 1024);
            this.finger = finger;
        }
    }

    /** A module's reply to a find (20 01), select (20 02) or read (30 01, 30 10 with fingerprints) of card c (or none). */
    static byte[] answerCard(int cmd, IdCard c) {
        switch (cmd) {
            case 0x2001:
                if (c == null || c.state == 3) return status(0x80);
                c.state = 1;
                return join(status(0x9F), new byte[4]);
            case 0x2002:
                if (c == null || c.state != 1) return status(0x81);
                c.state = 2;
                return join(status(0x90), new byte[8]);
            default:
                if (c == null || c.state != 2) return status(0x41);
                c.state = 3;
                boolean withFinger = cmd == 0x3010 && c.finger != null;
                ByteArrayOutputStream d = new ByteArrayOutputStream();
                d.writeBytes(status(0x90));
                d.writeBytes(length(c.text.length));
                d.writeBytes(length(c.photo.length));
                if (withFinger) d.writeBytes(length(c.finger.length));
                d.writeBytes(c.text);
                d.writeBytes(c.photo);
                if (withFinger) d.writeBytes(c.finger);
                return d.toByteArray();
        }
    }

    public final PtyLink link;
    private final String serialNumber;
    private IdCard card;
    private final Thread thread;
    /** A fingerprint module (SAM information 05 00 10), which takes A0 1A and A0 1B. */
    public volatile boolean fingerprint;
    private boolean moveCard = true;
    public volatile int beeps;

    public SamModule(PtyLink link, String serialNumber) {
        this.link = link;
        this.serialNumber = serialNumber;
        thread = new Thread(this::run, "SamModule");
        thread.setDaemon(true);
        thread.start();
    }

    /** Lays a card on the module (null takes it away). */
    public synchronized void lay(IdCard card) {
        this.card = card;
        if (card != null) card.state = 0;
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
                    byte[] body = java.util.Arrays.copyOfRange(b, start + 7, start + 6 + len);
                    reply(frame(x == b[start + 6 + len] ? answer(body) : status(0x10)));
                    start += 7 + len;
                }
                buffer.reset();
                buffer.write(b, start, b.length - start);
            }
        } catch (IOException ignored) {
            // link closed
        }
    }

    /**
     * Sends a reply frame as a module on a serial line does: a few milliseconds after the command, in pieces that
     * come as fast as a 115200-baud line carries them, a 1024-byte piece 89 ms after the one before (the SDK's
     * channel takes only what comes while it waits, and it starts waiting after its write and again after each piece).
     */
    private void reply(byte[] frame) throws IOException {
        for (int at = 0; at < frame.length; at += 1024) {
            try {
                Thread.sleep(at == 0 ? 3 : 1024 * 10 * 1000 / 115200);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            link.send(java.util.Arrays.copyOfRange(frame, at, Math.min(frame.length, at + 1024)));
        }
    }

    protected synchronized byte[] answer(byte[] body) {
        int cmd = body.length >= 2 ? ((body[0] & 0xFF) << 8) | (body[1] & 0xFF) : -1;
        IdCard c = card;
        switch (cmd) {
            case 0x2001:
            case 0x2002:
            case 0x3001:
            case 0x3010:
                if (!moveCard && c != null && c.state == 3) c.state = 0;
                return answerCard(cmd, c);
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
                        serialNumber.getBytes(StandardCharsets.US_ASCII));
            case 0xA012:
                return join(status(0x90), serialNumber.getBytes(StandardCharsets.US_ASCII));
            case 0xA017:
                return join(status(0x90), "V1.0.2".getBytes(StandardCharsets.US_ASCII));
            case 0xA018:
                return join(status(0x90), "SAM-STANDIN".getBytes(StandardCharsets.US_ASCII));
            case 0xA031:
                return c == null || c.state == 3 ? status(0x80) : join(status(0xF0), new byte[]{3});
            default:
                return status(0x21);
        }
    }

    static byte[] status(int sw3) {
        return new byte[]{0, 0, (byte) sw3};
    }

    static byte[] length(int n) {
        return new byte[]{(byte) (n >> 8), (byte) n};
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    /** A whole frame around a reply body. */
    static byte[] frame(byte[] body) {
        byte[] len = length(body.length + 1);
        byte x = (byte) (len[0] ^ len[1]);
        for (byte b : body) x ^= b;
        return join(new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69}, len, body, new byte[]{x});
    }

    @Override
    public void close() {
        link.close();
    }
}
