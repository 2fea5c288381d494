/*
 * Stands in for the UART_CK card-reader board at the far end of a serial line (a PtyLink). When a card comes
 * into its field the board pushes, unasked, 20 00 00 | len | data | check | 03, where data is the card's
 * kind and UID (10 bytes for an ID card, 8 for other cards) and check is the inverted XOR of every byte after
 * the first.
 */
package stub.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CkReader implements AutoCloseable {
    public final PtyLink link;

    public CkReader(PtyLink link) {
        this.link = link;
    }

    /** A card comes into the field: its data is pushed to the host. */
    public void cardIn(byte[] data) throws IOException {
        link.send(frame(0x00, data));
    }

    static byte[] frame(int kind, byte[] data) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.writeBytes(new byte[]{0x20, 0x00, (byte) kind, (byte) data.length});
        f.writeBytes(data);
        byte x = 0;
        byte[] b = f.toByteArray();
        for (int i = 1; i < b.length; i++) x ^= b[i];
        f.write(~x);
        f.write(0x03);
        return f.toByteArray();
    }

    @Override
    public void close() {
        link.close();
    }
}
