/*
 * Stands in for the passport reader board of SERIALPORT_DK_PASSPORT at the far end of a serial line (a PtyLink).
 * Frames are AA len body. Each time the reader starts its scan (AA 04 95 01 14 D4), the board reports an ePassport
 * lying on it with AA 06 01 04 + UID; AA len 16 + APDU passes the APDU to the chip and answers AA len 16 + the response APDU;
 * AA 19 30 + the MRZ key (document number, birth date, expiry date, each with its check digit) runs Basic Access
 * Control with the chip through JMRTD's PassportService: AA 01 FE when it succeeds, AA 01 FF when it fails;
 * AA 02 31 nn then reads data group nn over secure messaging: AA len(2) 31 + file + XOR of all before it
 * (AA 02 31 FF when the chip has no such file).
 */
package stub.devices;

import net.sf.scuba.smartcards.sam.SAMCardService;

import org.jmrtd.BACKey;
import org.jmrtd.PassportService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DkPassportModule implements AutoCloseable {
    public final PtyLink link;
    private EPassportChip chip;
    private PassportService service;

    public DkPassportModule(PtyLink link) {
        this.link = link;
        Thread thread = new Thread(this::run, "DkPassportModule");
        thread.setDaemon(true);
        thread.start();
    }

    /** Lays a passport on the board (null takes it away). */
    public synchronized void lay(EPassportChip chip) {
        this.chip = chip;
        service = null;
    }

    private void run() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        try {
            for (int n; (n = link.in.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
                byte[] b = buffer.toByteArray();
                int start = 0;
                while (b.length - start >= 2) {
                    if ((b[start] & 0xFF) != 0xAA) {
                        start++;
                        continue;
                    }
                    int len = b[start + 1] & 0xFF;
                    if (b.length - start < 2 + len) break;
                    answer(Arrays.copyOfRange(b, start + 2, start + 2 + len));
                    start += 2 + len;
                }
                buffer.reset();
                buffer.write(b, start, b.length - start);
            }
        } catch (IOException ignored) {
            // link closed
        }
    }

    private synchronized void answer(byte[] body) throws IOException {
        int cmd = body.length > 0 ? body[0] & 0xFF : -1;
        if (cmd == 0x95) {
            if (body.length > 1 && body[1] == 1 && chip != null) {
                link.send(new byte[]{(byte) 0xAA, 6, 1, 4, 0x5A, 0x11, 0x22, 0x33});
            }
        } else if (cmd == 0x16 && chip != null) {
            byte[] response = chip.transceive(Arrays.copyOfRange(body, 1, body.length));
            byte[] reply = new byte[3 + response.length];
            reply[0] = (byte) 0xAA;
            reply[1] = (byte) (1 + response.length);
            reply[2] = 0x16;
            System.arraycopy(response, 0, reply, 3, response.length);
            link.send(reply);
        } else if (cmd == 0x30 && chip != null && body.length == 25) {
            String key = new String(body, 1, 24, StandardCharsets.US_ASCII);
            boolean done;
            try {
                service = new PassportService(new SAMCardService(chip), 256, 224, false, false);
                service.open();
                service.sendSelectApplet(false);
                service.doBAC(new BACKey(key.substring(0, 9), key.substring(10, 16), key.substring(17, 23)));
                done = true;
            } catch (Exception e) {
                service = null;
                done = false;
            }
            link.send(new byte[]{(byte) 0xAA, 1, (byte) (done ? 0xFE : 0xFF)});
        } else if (cmd == 0x31 && body.length == 2) {
            byte[] file;
            try {
                file = service.getInputStream((short) (0x0100 | body[1])).readAllBytes();
            } catch (Exception e) {
                link.send(new byte[]{(byte) 0xAA, 2, 0x31, (byte) 0xFF});
                return;
            }
            byte[] reply = Arrays.copyOf(new byte[]{(byte) 0xAA, (byte) ((file.length + 2) >> 8),
                    (byte) (file.length + 2), 0x31}, file.length + 5);
            System.arraycopy(file, 0, reply, 4, file.length);
            for (int i = 0; i < reply.length - 1; i++) reply[reply.length - 1] ^= reply[i];
            link.send(reply);
        }
    }

    @Override
    public void close() {
        link.close();
    }
}
