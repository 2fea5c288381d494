/*
 * Stands in for the USB HID card reader board (vendor 49686, product 258): 64-byte reports over
 * interrupt endpoints, each reply starting with the command byte and a status byte (00 done,
 * 01 failed). It answers its firmware version (64) and serial number (30, written with 99); for the
 * MIFARE Classic 1K card lying on it: find (0D), key check (20 sector key-type key, 0x61 key
 * B, else key A, against the sector trailer), then block read (21 sector block), write (22 sector
 * block data) and key change (23 sector key-type key) in the sector that passed the key check.
 */
package stub.devices;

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
