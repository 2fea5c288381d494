/*
 * Stands in for a contact-less bank card (PBOC / EMV debit application): the payment directory
 * (2PAY.SYS.DDF01) names the application, which once selected answers GET PROCESSING OPTIONS and
 * READ RECORD (SFI 1, record 1: card number, expiry date, holder name) from what the card was
 * issued with.
 */
package stub.devices;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class PbocCard implements BleCardReader.Card {
    private static final byte[] PPSE = "2PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] AID = {(byte) 0xA0, 0, 0, 0x03, 0x33, 0x01, 0x01, 0x01};
    private static final byte[] OK = {(byte) 0x90, 0};

    private final String pan;
    private final String expiry;
    private final String holder;
    private boolean selected;

    /** [pan] digits, [expiry] as YYMMDD, [holder] the embossed name. */
    public PbocCard(String pan, String expiry, String holder) {
        this.pan = pan;
        this.expiry = expiry;
        this.holder = holder;
    }

    @Override
    public byte[] transceive(byte[] apdu) {
        int ins = apdu[1] & 0xFF;
        if (ins == 0xA4 && apdu[2] == 4) {
            byte[] name = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
            if (Arrays.equals(name, PPSE)) {
                selected = false;
                byte[] entry = tlv(0x61, cat(tlv(0x4F, AID), tlv(0x87, new byte[] {1})));
                return cat(tlv(0x6F, cat(tlv(0x84, PPSE), tlv(0xA5, tlv(0xBF0C, entry)))), OK);
            }
            if (Arrays.equals(name, AID)) {
                selected = true;
                byte[] label = "PBOC DEBIT".getBytes(StandardCharsets.US_ASCII);
                return cat(tlv(0x6F, cat(tlv(0x84, AID), tlv(0xA5, tlv(0x50, label)))), OK);
            }
            return new byte[] {0x6A, (byte) 0x82};
        }
        if (!selected) return new byte[] {0x69, (byte) 0x85};
        if (ins == 0xA8) return cat(tlv(0x80, new byte[] {0x7C, 0, 0x08, 0x01, 0x01, 0}), OK);
        if (ins == 0xB2) {
            if ((apdu[3] & 0xFF) >> 3 != 1 || apdu[2] != 1) return new byte[] {0x6A, (byte) 0x83};
            byte[] record = cat(tlv(0x5A, bcd(pan.length() % 2 == 1 ? pan + "F" : pan)),
                    cat(tlv(0x5F24, bcd(expiry)), tlv(0x5F20, holder.getBytes(StandardCharsets.US_ASCII))));
            return cat(tlv(0x70, record), OK);
        }
        return new byte[] {0x6D, 0};
    }

    private static byte[] bcd(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFF) out.write(tag >> 8);
        out.write(tag & 0xFF);
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
