/*
 * Stands in for a multi-card SAM module at the far end of a serial line (a PtyLink), the reader of
 * SAM_SERIALPORT_Multid, with an ePassport or a bank card lying on it (ID cards on the module: SamModule). Frames
 * are those of SamModule (GA/T 467: AA AA AA 96 69 | length (2) | body | XOR). Asked what card lies on it (A0 31),
 * it answers F0 and the chip type, 2 for a passport, 1 for a bank card (80 with none); the body of any other frame
 * is an APDU for the card, answered 90 and the card's response APDU.
 */
package stub.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class MultiSamModule implements AutoCloseable {
    public final PtyLink link;
    private BleCardReader.Card card;
    private int chipType;

    public MultiSamModule(PtyLink link) {
        this.link = link;
        Thread thread = new Thread(this::run, "MultiSamModule");
        thread.setDaemon(true);
        thread.start();
    }

    /** Lays an ePassport on the module. */
    public synchronized void lay(EPassportChip passport) {
        card = passport::transceive;
        chipType = 2;
    }

    /** Lays a bank card on the module (null takes it away). */
    public synchronized void lay(PbocCard bankCard) {
        card = bankCard;
        chipType = 1;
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
        boolean probe = body.length >= 2 && (body[0] & 0xFF) == 0xA0 && body[1] == 0x31;
        if (card == null) return status(probe ? 0x80 : 0x21);
        if (probe) return new byte[]{0, 0, (byte) 0xF0, (byte) chipType};
        byte[] response = card.transceive(body);
        byte[] reply = Arrays.copyOf(status(0x90), 3 + response.length);
        System.arraycopy(response, 0, reply, 3, response.length);
        return reply;
    }

    private static byte[] status(int sw3) {
        return new byte[]{0, 0, (byte) sw3};
    }

    @Override
    public void close() {
        link.close();
    }
}
