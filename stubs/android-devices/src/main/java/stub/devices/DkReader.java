/*
 * Stands in for the SERIALPORT_DK card-reader board at the far end of a serial line (a PtyLink). A card coming into
 * its field is reported unasked: an ID card (a ShadowNfcB.Card) as AA 29 1F, the UID it gives (00 36) and its DN
 * (file 6002, 32 bytes); another card as AA 06 01 01 and its 4-byte UID. The host's frames AA | length (APDU + 1) |
 * 16 | APDU pass the APDU to the ID card in the field, answered AA | length of data + 3 | status | data: the
 * card's answer less its status word 90 00 and closing byte (status 00), or else the answer less its closing byte
 * (status 01; 6F 00 without a card).
 */
package stub.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class DkReader implements AutoCloseable {
    public final PtyLink link;
    private volatile ShadowNfcB.Card idCard;

    public DkReader(PtyLink link) {
        this.link = link;
        Thread thread = new Thread(this::run, "DkReader");
        thread.setDaemon(true);
        thread.start();
    }

    /** A card other than an ID card comes into the field. */
    public void cardIn(byte[] uid) throws IOException {
        link.send(join(new byte[]{(byte) 0xAA, 0x06, 0x01, 0x01}, uid));
    }

    /** An ID card comes into the field: the board reads its UID and DN and reports them. */
    public void cardIn(ShadowNfcB.Card card) throws IOException {
        idCard = card;
        byte[] uid = toCard(new byte[]{0, 0x36, 0, 0, 8});
        toCard(new byte[]{0, (byte) 0xA4, 0, 0, 2, 0x60, 0x02});
        byte[] dn = toCard(new byte[]{(byte) 0x80, (byte) 0xB0, 0, 0, 0x20});
        link.send(join(new byte[]{(byte) 0xAA, 0x29, 0x1F}, Arrays.copyOf(uid, 8), Arrays.copyOf(dn, 32)));
    }

    /** The card's answer less its closing byte, or 6F 00. */
    private byte[] toCard(byte[] apdu) {
        try {
            byte[] answer = idCard == null ? null : idCard.transceive(apdu);
            if (answer != null && answer.length >= 3) return Arrays.copyOf(answer, answer.length - 1);
        } catch (IOException ignored) {
            // the card left the field
        }
        return new byte[]{0x6F, 0x00};
    }

    private void run() {
        byte[] chunk = new byte[4096];
        byte[] b = new byte[0];
        try {
            for (int n; (n = link.in.read(chunk)) > 0; ) {
                b = join(b, Arrays.copyOf(chunk, n));
                while (b.length > 0 && b[0] != (byte) 0xAA) b = Arrays.copyOfRange(b, 1, b.length);
                if (b.length < 3 || b.length < 2 + (b[1] & 0xFF)) continue;
                byte[] apdu = Arrays.copyOfRange(b, 3, 2 + (b[1] & 0xFF));
                b = Arrays.copyOfRange(b, 2 + (b[1] & 0xFF), b.length);
                byte[] answer = toCard(apdu);
                int n2 = answer.length;
                boolean done = n2 >= 2 && answer[n2 - 2] == (byte) 0x90 && answer[n2 - 1] == 0;
                byte[] data = done ? Arrays.copyOf(answer, n2 - 2) : answer;
                link.send(join(new byte[]{(byte) 0xAA, (byte) (data.length + 3), (byte) (done ? 0 : 1)}, data));
            }
        } catch (IOException ignored) {
            // link closed
        }
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    @Override
    public void close() {
        link.close();
    }
}
