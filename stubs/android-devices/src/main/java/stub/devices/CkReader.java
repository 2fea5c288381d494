/*
 * Stands in for the UART_CK card-reader board at the far end of a serial line (a PtyLink). When a card comes
 * into its field the board pushes, unasked, 20 00 00 | len | data | check | 03, where data is the card's
 * kind and UID (10 bytes for an ID card: the UID the card gives and 00 00; 8 for other cards) and check is the
 * inverted XOR of every byte after the first. The host's frames 20 00 F0 | len | APDU | check | 03 pass the APDU
 * to the ID card in the field (a ShadowNfcB.Card), answered 20 00 F0 | len | the card's answer less its closing
 * byte | check | 03 (6F 00 without a card); a frame whose check fails is not answered.
 */
package stub.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class CkReader implements AutoCloseable {
    public final PtyLink link;
    private volatile ShadowNfcB.Card idCard;

    public CkReader(PtyLink link) {
        this.link = link;
        Thread thread = new Thread(this::run, "CkReader");
        thread.setDaemon(true);
        thread.start();
    }

    /** A card other than an ID card comes into the field: its data is pushed to the host. */
    public void cardIn(byte[] data) throws IOException {
        link.send(frame(0x00, data));
    }

    /** An ID card comes into the field: it is reported with its UID and answers the APDUs passed to it. */
    public void cardIn(ShadowNfcB.Card card) throws IOException {
        idCard = card;
        byte[] uid = card.transceive(new byte[]{0, 0x36, 0, 0, 8});
        link.send(frame(0x00, Arrays.copyOf(Arrays.copyOf(uid, 8), 10)));
    }

    private void run() {
        byte[] chunk = new byte[4096];
        byte[] b = new byte[0];
        try {
            for (int n; (n = link.in.read(chunk)) > 0; ) {
                b = Arrays.copyOf(b, b.length + n);
                System.arraycopy(chunk, 0, b, b.length - n, n);
                while (b.length > 0 && b[0] != 0x20) b = Arrays.copyOfRange(b, 1, b.length);
                if (b.length < 4 || b.length < (b[3] & 0xFF) + 6) continue;
                int len = b[3] & 0xFF;
                byte[] f = Arrays.copyOf(b, len + 6);
                b = Arrays.copyOfRange(b, len + 6, b.length);
                if (Arrays.equals(frame(f[2] & 0xFF, Arrays.copyOfRange(f, 4, 4 + len)), f)) {
                    link.send(frame(0xF0, toCard(Arrays.copyOfRange(f, 4, 4 + len))));
                }
            }
        } catch (IOException ignored) {
            // link closed
        }
    }

    private byte[] toCard(byte[] apdu) {
        try {
            byte[] answer = idCard == null ? null : idCard.transceive(apdu);
            if (answer != null && answer.length >= 3) return Arrays.copyOf(answer, answer.length - 1);
        } catch (IOException ignored) {
            // the card left the field
        }
        return new byte[]{0x6F, 0x00};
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
